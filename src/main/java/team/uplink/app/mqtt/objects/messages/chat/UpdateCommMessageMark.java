package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Request to set or clear the user's done mark on a message. Answered by an
 * UpdateCommMessageResponse.
 */
public class UpdateCommMessageMark extends BaseIdMessage {

    @SerializedName("i")
    private String mMessageId;

    @SerializedName("d")
    private boolean mDone;

    public UpdateCommMessageMark(String messageId, boolean done, long id) {
        super(id);

        mMessageId = messageId;
        mDone = done;
    }
}
