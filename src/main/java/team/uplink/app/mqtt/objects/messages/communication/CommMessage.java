/*
 * Holds the fields shared by every chat message and is the base for the text, media, admin and
 * typing variants. Fields with a @SerializedName key go through Gson under that one-letter key.
 * Gson skips the transient status, user image timestamp and download progress, so these live only
 * on the local object. Messages are equal by id alone and sort newest first by timestamp.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class CommMessage extends BaseResponseMessage implements Comparable<CommMessage> {

    /**
     * Message id, and the only field that equals and hashCode read.
     */
    @SerializedName("i")
    private String mId;

    @SerializedName("c")
    private String mClientId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("b")
    private String mDisplayName;

    @SerializedName("p")
    private String mTopic;

    /**
     * Sort key for compareTo; typing and group-created messages set it to -1.
     */
    @SerializedName("x")
    private long mTimestamp;

    @Expose
    @SerializedName("t")
    private String mText;

    @SerializedName("f")
    private String mForwardedFrom;

    /**
     * Time of the last edit. It is 0 when the message is built with the constructor that takes no
     * update timestamp.
     */
    @SerializedName("a")
    private long mUpdateTimestamp;

    @Expose
    @SerializedName("s")
    private String mSenderId;

    /**
     * Null unless the longer constructor receives a list.
     */
    @SerializedName("q")
    private List<DoneMark> mDoneMarks;

    /**
     * Because it is transient, Gson neither writes nor reads it, and a deserialized message has a
     * null status until setStatus is called.
     */
    private transient MessageStatus mStatus;

    private transient long mUserImgTimestamp;

    /**
     * Local progress value, transient like the status and user image timestamp, and set to 0 at
     * construction.
     */
    private transient int mDownloadProgress;

    @Expose
    @SerializedName("z")
    private String mQuotedMessageId;

    /**
     * Leaves the update timestamp at 0 and the done marks null.
     */
    public CommMessage(MessageType type, String id, String clientId, String userId, String displayName, String topic,
                       long timestamp, String text, MessageStatus status, long userImgTimestamp,
                       String forwardedFrom, String quotedMessageId) {
        super(type);

        mId = id;
        mClientId = clientId;
        mUserId = userId;
        mDisplayName = displayName;
        mTopic = topic;
        mTimestamp = timestamp;
        mText = text;
        mStatus = status;
        mUserImgTimestamp = userImgTimestamp;
        mForwardedFrom = forwardedFrom;
        mDownloadProgress = 0;
        mQuotedMessageId = quotedMessageId;
    }

    public CommMessage(MessageType type, String id, String clientId, String userId, String displayName, String topic,
                       long timestamp, String text, MessageStatus status, long userImgTimestamp, long updateTimestamp,
                       List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId) {
        // Runs the shorter constructor first so the shared fields are set in one place, then adds
        // the edit data.
        this(type, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, forwardedFrom, quotedMessageId);

        mUpdateTimestamp = updateTimestamp;
        mDoneMarks = doneMarks;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String mClientId) {
        this.mClientId = mClientId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus mStatus) {
        this.mStatus = mStatus;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String mSenderId) {
        this.mSenderId = mSenderId;
    }

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    public void setUserImgTimestamp(long mUserImgTimestamp) {
        this.mUserImgTimestamp = mUserImgTimestamp;
    }

    public long getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(long mUpdateTimestamp) {
        this.mUpdateTimestamp = mUpdateTimestamp;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> mDoneMarks) {
        this.mDoneMarks = mDoneMarks;
    }

    public String getForwardedFrom() {
        return mForwardedFrom;
    }

    public void setForwardedFrom(String mForwardedFrom) {
        this.mForwardedFrom = mForwardedFrom;
    }

    public String getQuotedMessageId() {
        return mQuotedMessageId;
    }

    public void setQuotedMessageId(String mQuotedMessageId) {
        this.mQuotedMessageId = mQuotedMessageId;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int mDownloadProgress) {
        this.mDownloadProgress = mDownloadProgress;
    }

    @Override
    public int compareTo(CommMessage message) {
        // Compares the other message's timestamp to this one's, which reverses the natural order
        // so newer messages come first. With this message at 5 and the other at 9, 9 compared to 5
        // is positive, so this message sorts after the other.
        return Long.valueOf(message.getTimestamp()).compareTo(getTimestamp());
    }

    /**
     * Two messages are equal when their ids are equal, whatever their type or content. This
     * assumes that mId is non-null; null and other types are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CommMessage)) return false;
        return mId.equals(((CommMessage) obj).getId());
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal messages share a hash code, and it
        // likewise needs a non-null id.
        return mId.hashCode();
    }
}
