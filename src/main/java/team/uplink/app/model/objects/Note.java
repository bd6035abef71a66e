/*
 * Carries a pinned message with its pinboard, author and times. All fields but the image timestamp
 * travel by Gson under their one-letter names, and that local timestamp is the only value that can
 * change after construction.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * A note on a pinboard: a message pinned by a user until its expiration time. Timestamps are in
 * microseconds.
 */
public class Note {
    @SerializedName("i")
    private String mId;

    @SerializedName("m")
    private CommMessage mMsg;

    @SerializedName("y")
    private long mTimestamp;

    /**
     * Expiration time, in the same microsecond unit as mTimestamp; this class does no expiry check
     * of its own.
     */
    @SerializedName("e")
    private long mExpirationTimestamp;

    @SerializedName("b")
    private String mPinboardId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("d")
    private String mDisplayName;

    /**
     * Local only: the author's profile image timestamp, for image caching.
     */
    private transient long mUserImgTimestamp;

    public Note(String id, CommMessage msg, long timestamp, long expirationTimestamp, String pinboardId, String userId,
                String displayName, long userImgTimestamp) {
        mId = id;
        mMsg = msg;
        mTimestamp = timestamp;
        mExpirationTimestamp = expirationTimestamp;
        mPinboardId = pinboardId;
        mUserId = userId;
        mDisplayName = displayName;
        // Set here although transient, so Gson does not write it, and a Note that Gson builds has
        // it at 0 until setUserImgTimestamp is called.
        mUserImgTimestamp = userImgTimestamp;
    }

    public String getId() {
        return mId;
    }

    public CommMessage getMsg() {
        return mMsg;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    /**
     * Lets the cached image timestamp be refreshed on an existing note without rebuilding the
     * serialized part.
     */
    public void setUserImgTimestamp(long userImgTimestamp) {
        mUserImgTimestamp = userImgTimestamp;
    }
}
