package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Pins a text note on a pinboard until the expiration time (microseconds); answered by a
 * CreateNoteResponse.
 */
public class CreateNoteMessage extends BaseIdMessage {

    @SerializedName("b")
    private String mPinboardId;

    @SerializedName("x")
    private String mText;

    @SerializedName("e")
    private long mExpirationTimestamp;

    public CreateNoteMessage(String pinboardId, String text, long expirationTimestamp, long id) {
        super(id);

        mPinboardId = pinboardId;
        mText = text;
        mExpirationTimestamp = expirationTimestamp;
    }
}
