package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One member topic of a peer group as its owner sees it (table peer_groups_details): the topic,
 * the member who owns it, and its last message and unread count.
 */
public class AdminPeerGroupDetail {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private String mOwnerId;

    @SerializedName("l")
    private String mLastMessage;

    @SerializedName("n")
    private String mLastMessageUsername;

    @SerializedName("y")
    private long mLastMessageTimestamp;

    @SerializedName("c")
    private int mMessageCount;

    /**
     * A detail without last message: no text, timestamp -1 and no unread messages.
     */
    public AdminPeerGroupDetail(String topic, String ownerId) {
        this(topic, ownerId, null, null, -1L, 0);
    }

    public AdminPeerGroupDetail(String topic, String ownerId, String lastMessage, String lastMessageUsername,
                                long lastMessageTimestamp, int messageCount) {
        mTopic = topic;
        mOwnerId = ownerId;
        mLastMessage = lastMessage;
        mLastMessageUsername = lastMessageUsername;
        mLastMessageTimestamp = lastMessageTimestamp;
        mMessageCount = messageCount;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public String getLastMessageUsername() {
        return mLastMessageUsername;
    }

    public void setLastMessageUsername(String lastMessageUsername) {
        mLastMessageUsername = lastMessageUsername;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        mLastMessageTimestamp = lastMessageTimestamp;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }
}
