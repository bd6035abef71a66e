package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Request to delete a message; the members of its group get a MessageDeleted.
 */
public class DeleteMessage extends BaseIdMessage {

    @SerializedName("i")
    private String mMessageId;

    public DeleteMessage(String messageId, long id) {
        super(id);

        mMessageId = messageId;
    }
}
