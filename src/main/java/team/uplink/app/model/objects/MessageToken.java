package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.enums.MessageStatus;

/**
 * Links a sent chat message to the delivery token of its publish and tracks its delivery status.
 * A token id of -1 means the publish has no token yet.
 */
public class MessageToken {
    private String mMessageId;
    private int mTokenId;
    private MessageStatus mStatus;

    public MessageToken(String messageId, int tokenId, MessageStatus status) {
        mMessageId = messageId;
        mTokenId = tokenId;
        mStatus = status;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public int getTokenId() {
        return mTokenId;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }
}
