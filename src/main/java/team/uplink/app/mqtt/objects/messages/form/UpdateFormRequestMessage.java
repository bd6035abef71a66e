package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Gives a form request a new state (its int value) with a text for the requester and, for sick
 * reports, the time (seconds) the state holds from (-1: none); answered by an
 * UpdateFormRequestResponse.
 */
public class UpdateFormRequestMessage extends BaseIdMessage {

    @SerializedName("i")
    private String mFormRequestId;

    @SerializedName("s")
    private int mState;

    @SerializedName("x")
    private String mText;

    @SerializedName("y")
    private long mTimestamp;

    public UpdateFormRequestMessage(String formRequestId, int state, String text, long timestamp, long id) {
        super(id);

        mFormRequestId = formRequestId;
        mState = state;
        mText = text;
        mTimestamp = timestamp;
    }
}
