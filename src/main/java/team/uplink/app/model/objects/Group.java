package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * A chat group as stored in the groups table, with its members, last message and unread count.
 * Groups are identified by their topic: equals compares topics and hashCode is the topic's hash,
 * which is also the id of the group's notification.
 */
public class Group {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("m")
    private List<User> mMembers;

    @SerializedName("o")
    private String mOwnerId;

    @SerializedName("ty")
    private GroupType mGroupType;

    @SerializedName("g")
    private Tag mTag;

    @SerializedName("l")
    private String mLastMessage;

    @SerializedName("n")
    private String mLastMessageUsername;

    @SerializedName("y")
    private long mLastMessageTimestamp;

    @SerializedName("c")
    private int mMessageCount;

    @SerializedName("a")
    private long mImageTimestamp;

    /**
     * JSON array of the ids of members that cannot leave or be removed, as stored.
     */
    @SerializedName("f")
    private String mFixedMembers;

    @SerializedName("u")
    private boolean mMuted;

    @SerializedName("z")
    private JsonObject mCustomFields;

    /**
     * A group without last message: no text, timestamp -1 and no unread messages.
     */
    public Group(String topic, String title, List<User> members, String ownerId, GroupType groupType, Tag tag,
                 long imageTimestamp, String fixedMembers, boolean muted, JsonObject customFields) {
        this(topic, title, members, ownerId, groupType, tag, null, null, -1L, 0, imageTimestamp,
                fixedMembers, muted, customFields);
    }

    public Group(String topic, String title, List<User> members, String ownerId, GroupType groupType, Tag tag,
                 String lastMessage, String lastMessageUsername, long lastMessageTimestamp, int messageCount,
                 long imageTimestamp, String fixedMembers, boolean muted, JsonObject customFields) {
        mTopic = topic;
        mTitle = title;
        mMembers = members;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mLastMessage = lastMessage;
        mLastMessageUsername = lastMessageUsername;
        mLastMessageTimestamp = lastMessageTimestamp;
        mMessageCount = messageCount;
        mImageTimestamp = imageTimestamp;
        mFixedMembers = fixedMembers;
        mMuted = muted;
        mCustomFields = customFields;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<User> getMembers() {
        return mMembers;
    }

    public void setMembers(List<User> members) {
        mMembers = members;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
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

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    public String getFixedMembers() {
        return mFixedMembers;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    /**
     * Groups with the same topic are equal; a group without a topic equals only one without.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Group)) {
            return false;
        }
        String topic = ((Group) o).getTopic();
        return mTopic == null ? topic == null : mTopic.equals(topic);
    }

    /**
     * topic.hashCode(), so a notification posted under the group's hash is cancelled under its
     * topic's hash. 0 while the topic is null.
     */
    @Override
    public int hashCode() {
        return mTopic == null ? 0 : mTopic.hashCode();
    }
}
