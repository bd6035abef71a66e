package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Tells that a message was deleted; the id key is the one CommMessage uses.
 */
public class MessageDeleted extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mMessageId;

    public MessageDeleted(String messageId, StatusCode code, long id) {
        super(MessageType.MESSAGE_DELETED, code, id);

        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }
}
