/*
 * Holds one news item as a Gson-mapped object: annotated fields are read and written under the
 * short keys given in @SerializedName, fields marked transient are skipped by Gson, and all state
 * is exposed as plain mutable getters and setters. Identity is the topic string alone, which
 * equals and hashCode both use. compareTo gives a separate feed order that puts sticky items first
 * and then newest timestamp first. Both constructors store the media, tag and attachment objects
 * by reference, so a caller that keeps and mutates those objects changes this item too.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class News implements Comparable<News> {
    /**
     * Sole key for equals and hashCode; changing it with setTopic while the item sits in a
     * hash-based collection leaves the item filed under its old hash.
     */
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("m")
    private BaseMedia mMedia;

    /**
     * Boxed, so it may be null; compareTo unboxes it on both sides and throws NullPointerException
     * if either item has no timestamp.
     */
    @SerializedName("y")
    private Long mTimestamp;

    @SerializedName("s")
    private String mCreator;

    @SerializedName("d")
    private String mCreatorName;

    @SerializedName("g")
    private List<Tag> mTags;

    @SerializedName("ty")
    private MessageType mType;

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
     * Transient, so Gson neither writes nor reads it and its value never travels in the JSON form.
     */
    private transient boolean mLike;

    /**
     * Transient like mLike: kept only in memory, set from the constructor or
     * setCreatorImageTimestamp.
     */
    private transient long mCreatorImageTimestamp;

    @SerializedName("o")
    private NewsConfirmationType mConfirmationType;

    private boolean mIsConfirmed;

    @SerializedName("k")
    private boolean mSticky;

    /**
     * Also without a short key yet not transient, so it is part of the JSON form as well.
     */
    private MediaDownloadStatus mMediaDownloadStatus;

    @SerializedName("f")
    private List<BaseMedia> mAttachments;

    /**
     * Transient; both constructors start it at 0 and only setDownloadProgress changes it.
     */
    private transient int mDownloadProgress;

    /**
     * Variant without a like flag, so mLike starts false. The two constructors differ in argument
     * count (20 here, 21 below), so a call can never match both.
     */
    public News(String topic, String title, String text, BaseMedia media, Long timestamp, String creator, String creatorName, List<Tag> tags, MessageType type, int readCount, int likesCount, int commentsCount, boolean isPush, boolean boardActive, long creatorImageTimestamp, NewsConfirmationType confirmationType, boolean isConfirmed, boolean sticky, MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments) {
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
        mCreatorImageTimestamp = creatorImageTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mDownloadProgress = 0;
    }

    /**
     * Same as the constructor above, except that the like flag comes from isLike and the tags must
     * be an ArrayList.
     */
    public News(String topic, String title, String text, BaseMedia media, Long timestamp, String creator, String creatorName, ArrayList<Tag> tags, MessageType type, int readCount, int likesCount, int commentsCount, boolean isPush, boolean boardActive, boolean isLike, long creatorImageTimestamp, NewsConfirmationType confirmationType, boolean isConfirmed, boolean sticky, MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments) {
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
        mLike = isLike;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mDownloadProgress = 0;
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

    /**
     * Overloaded with the ArrayList version below: an ArrayList argument picks that more specific
     * overload, any other List lands here, and both simply store the reference.
     */
    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<Tag> tags) {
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

    public long getCreatorImageTimestamp() {
        return mCreatorImageTimestamp;
    }

    public void setCreatorImageTimestamp(long imageTimestamp) {
        mCreatorImageTimestamp = imageTimestamp;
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

    public boolean isSticky() {
        return mSticky;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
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

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    /**
     * Items count as equal exactly when their topics are equal, so a null topic is never equal to
     * anything, itself included. Null and non-News arguments are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (mTopic == null || !(o instanceof News)) {
            return false;
        }
        return mTopic.equals(((News) o).getTopic());
    }

    /**
     * Unlike equals, which returns false for a null topic, this throws NullPointerException when
     * the topic is null, so an item without a topic cannot be put in a HashSet or used as a
     * HashMap key.
     */
    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }

    /**
     * Feed order decides on stickiness first, then on timestamps with the newest first. The topic
     * is ignored, so two different items with the same stickiness and timestamp compare as 0.
     */
    @Override
    public int compareTo(News another) {
        // Example: this sticky and another not gives -1, so this comes first whatever the
        // timestamps are.
        if (mSticky && !another.isSticky()) {
            return -1;
        } else if (!mSticky && another.isSticky()) {
            return 1;
        }
        // The operands are swapped to sort in descending order. With this at 100 and another at
        // 200, comparing 200 to 100 is positive, so the newer item comes first.
        return another.getTimestamp().compareTo(this.getTimestamp());
    }
}
