/*
 * Carries one news item as JSON, with Gson mapping each field to a short key through
 * @SerializedName. Three fields are transient: the like flag, the confirmation flag and the media
 * download status. They never travel in the JSON and are set only locally, through a constructor
 * or a setter. One constructor takes a creator name and starts the like flag false; the other
 * takes the like flag instead. Identity is the topic alone: equals and hashCode both use it, and
 * equals also matches a News with the same topic.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class NewsIf {

    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("m")
    private BaseMedia mMedia;
    /**
     * This is a boxed Long, so unlike the counters it can be null, from a constructor argument or
     * from JSON without key "y". Unboxing a null value here throws NullPointerException.
     */
    @SerializedName("y")
    private Long mTimestamp;
    @SerializedName("s")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
    @SerializedName("g")
    private ArrayList<String> mTags;
    /**
     * Two-letter key "ty", unlike the one-letter keys around it, so the JSON must use exactly this
     * key.
     */
    @SerializedName("ty")
    private MessageType mType;
    /**
     * The read, like and comment counts are plain ints with no range check, so constructors and
     * setters accept any value, negative ones included.
     */
    @SerializedName("r")
    private int mReadCount;
    @SerializedName("l")
    private int mLikesCount;
    @SerializedName("c")
    private int mCommentsCount;
    @SerializedName("u")
    private boolean mIsPush;
    @SerializedName("b")
    private boolean mBoardActive;
    /**
     * Transient, so Gson neither writes nor reads it. A received item's like state comes only from
     * the second constructor or from setLike.
     */
    private transient boolean mLike;
    @SerializedName("o")
    private NewsConfirmationType mConfirmationType;
    /**
     * Transient like mLike, and so is the download status below. Both are local state that a round
     * trip through JSON does not keep.
     */
    private transient boolean mIsConfirmed;
    private transient MediaDownloadStatus mMediaDownloadStatus;
    /**
     * Attachment list under key "f", separate from the single mMedia under key "m". The
     * constructors and setter store it by reference.
     */
    @SerializedName("f")
    private List<BaseMedia> mAttachments;

    /**
     * Stores each argument as given, with lists kept by reference, and always starts the like flag
     * false. Use setLike or the other constructor to start it true.
     */
    public NewsIf(String topic, String title, String text, BaseMedia media, Long timestamp, String creator, String creatorName,
                  ArrayList<String> tags, MessageType type, int readCount, int likesCount, int commentsCount, boolean isPush,
                  boolean boardActive, NewsConfirmationType confirmationType, boolean isConfirmed, MediaDownloadStatus mediaDownloadStatus,
                  List<BaseMedia> attachments) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mLike = false;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
    }

    /**
     * Matches the first constructor except that it takes isLike in place of the creatorName
     * argument.
     */
    public NewsIf(String topic, String title, String text, BaseMedia media, Long timestamp, String creator,
                  ArrayList<String> tags, MessageType type, int readCount, int likesCount, int commentsCount, boolean isPush,
                  boolean boardActive, boolean isLike, NewsConfirmationType confirmationType, boolean isConfirmed,
                  MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        mTimestamp = timestamp;
        mCreator = creator;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mLike = isLike;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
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

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        mMedia = media;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        mCreator = creator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public ArrayList<String> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<String> tags) {
        mTags = tags;
    }

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        mReadCount = readCount;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public boolean isPush() {
        return mIsPush;
    }

    public void setPush(boolean push) {
        mIsPush = push;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        mBoardActive = boardActive;
    }

    public boolean isLike() {
        return mLike;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public NewsConfirmationType getConfirmationType() {
        return mConfirmationType;
    }

    public void setConfirmationType(NewsConfirmationType confirmationType) {
        mConfirmationType = confirmationType;
    }

    public boolean isConfirmed() {
        return mIsConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        mIsConfirmed = confirmed;
    }

    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    public List<BaseMedia> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<BaseMedia> attachments) {
        mAttachments = attachments;
    }

    // Equal when the topics match; accepts both NewsIf and News
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NewsIf) {
            // Requires this topic to be non-null, or the call throws NullPointerException. The
            // other side's topic may be null, and String.equals answers that with false.
            return mTopic.equals(((NewsIf) obj).getTopic());
        }
        // Any object that is not a NewsIf is compared as News only if it is one; null or an unrelated
        // type returns false. Equality with News is one-way unless News compares
        // back the same way.
        if (obj instanceof News) {
            return mTopic.equals(((News)obj).getTopic());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the topic, consistent with equals between NewsIf objects. Two items with the
        // same topic land in the same bucket, and a HashSet counts them as one.
        return mTopic.hashCode();
    }
}
