package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.enums.FormRequestState;

/**
 * A filled-in form (e.g. a sick report) with the values keyed by the form's field names, the user
 * who filed it and its processing state. Screens receive it as JSON.
 */
public class FormRequest {
    @SerializedName("i")
    private String mId;

    @SerializedName("f")
    private Form mForm;

    @SerializedName("v")
    private JsonObject mValues;

    @SerializedName("r")
    private String mRequester;

    @SerializedName("s")
    private FormRequestState mState;

    public FormRequest(String id, Form form, JsonObject values, String requester, FormRequestState state) {
        mId = id;
        mForm = form;
        mValues = values;
        mRequester = requester;
        mState = state;
    }

    public String getId() {
        return mId;
    }

    public Form getForm() {
        return mForm;
    }

    public JsonObject getValues() {
        return mValues;
    }

    public String getRequester() {
        return mRequester;
    }

    public FormRequestState getState() {
        return mState;
    }

    public void setState(FormRequestState state) {
        mState = state;
    }

    /**
     * Whether the logged in user filed this request.
     */
    public boolean isMyRequest() {
        return MyUserManager.getInstance().isMyUserId(mRequester);
    }
}
