/*
 * Models a form request's state as an enum with fixed integer codes. It turns codes back into
 * constants and maps each state to a localized label read through the application context, with a
 * separate wording for health forms.
 */
package team.uplink.app.model.objects.enums;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

public enum FormRequestState {
    IN_PROGRESS(0),ACCEPTED(1),DECLINED(2);

    private int mValue;

    FormRequestState(int value){
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown codes fall back to IN_PROGRESS, so 7 yields IN_PROGRESS rather than an error.
     */
    public static FormRequestState fromInteger(int value){
        switch (value){
            case 0:
                return IN_PROGRESS;
            case 1:
                return ACCEPTED;
            case 2:
                return DECLINED;
            default:
                return IN_PROGRESS;
        }
    }

    /**
     * With isHealth set, 0 maps to the sick string and 1 to healthy; DECLINED has no health label
     * and falls through to the in-progress string below.
     */
    public String getStringRepresentation(boolean isHealth){
        if (isHealth){
            if (mValue == 0){
                return MyApplication.getContext().getString(R.string.sick);
            } else if (mValue == 1){
                return MyApplication.getContext().getString(R.string.healthy);
            }
        } else {
            if (mValue == 0){
                return MyApplication.getContext().getString(R.string.in_progress);
            } else if (mValue == 1){
                return MyApplication.getContext().getString(R.string.accepted);
            } else if (mValue == 2){
                return MyApplication.getContext().getString(R.string.declined);
            }
        }
        return MyApplication.getContext().getString(R.string.in_progress);
    }
}
