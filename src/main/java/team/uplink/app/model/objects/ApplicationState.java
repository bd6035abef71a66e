package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A processing state an application can be in, as configured by the company (table
 * appplication_states).
 */
public class ApplicationState {
    @SerializedName("i")
    private String mId;

    @SerializedName("t")
    private String mText;

    public ApplicationState(String id, String text) {
        mId = id;
        mText = text;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }
}
