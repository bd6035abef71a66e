/*
 * Lists the ids of deleted messages under "l", the plural form of MessageDeleted, which sends one
 * id under "i"; typed MESSAGES_DELETED.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Tells that several messages were deleted at once.
 */
public class MessagesDeleted extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("l")
    private List<String> mMessageIds;

    public MessagesDeleted(List<String> messageIds, StatusCode code, long id) {
        super(MessageType.MESSAGES_DELETED, code, id);

        mMessageIds = messageIds;
    }

    /**
     * Returns the held list; each entry is a message id of the kind MessageDeleted sends under
     * "i".
     */
    public List<String> getMessageIds() {
        return mMessageIds;
    }
}
