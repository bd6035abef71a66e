/*
 * Holds a group as gson reads it from JSON under one- and two-letter keys; gson fills the fields
 * by reflection and code reads them through the getters. Only the last message text and its
 * username can be changed afterwards, and PeerGroupIf adds the peer group id and member details on
 * top of these fields.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Gson wire form of a group, under the same keys as Group. Members, tag and fixed members are
 * given by id.
 */
public class GroupIf {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("m")
    private List<String> mMembers;

    @SerializedName("o")
    private String mOwnerId;

    @SerializedName("ty")
    private GroupType mGroupType;

    @SerializedName("g")
    private String mTag;

    @SerializedName("l")
    private String mLastMessage;

    @SerializedName("n")
    private String mLastMessageUsername;

    /**
     * A key missing from the JSON leaves the primitive defaults, 0 here and in the count and image
     * timestamp, and false for muted; lists, strings and the custom fields stay null.
     */
    @SerializedName("y")
    private long mLastMessageTimestamp;

    @SerializedName("c")
    private int mMessageCount;

    @SerializedName("a")
    private long mImageTimestamp;

    @SerializedName("f")
    private List<String> mFixedMembers;

    @SerializedName("u")
    private boolean mMuted;

    /**
     * Kept as a raw JsonObject, so keys of any name and shape are read without a class of their
     * own.
     */
    @SerializedName("z")
    private JsonObject mCustomFields;

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getMembers() {
        // Returns the list gson created, not a copy, so changes made by a caller show in this
        // object.
        return mMembers;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public String getTag() {
        return mTag;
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

    public int getMessageCount() {
        return mMessageCount;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public List<String> getFixedMembers() {
        return mFixedMembers;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
