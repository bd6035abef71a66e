/*
 * A poll/opinion model that Gson fills from JSON whose keys are single letters, set by the
 * @SerializedName annotations. The three transient fields hold local display state, such as media
 * download status and progress, and are never written to or read from JSON. Equality and hashing
 * use only the topic, while compareTo orders by publish timestamp with the newest first. Both
 * constructors set every field, and MultipleChoiceOpinion extends this class to add a list of
 * votes.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * Sorting a list of these with Collections.sort uses compareTo, so the result is ordered by
 * publish time, not by topic or title.
 */
public class BaseOpinion implements Comparable<BaseOpinion>
{
    /**
     * The annotation string is the JSON key. Renaming the Java field is harmless, but changing the
     * string breaks parsing of existing payloads.
     */
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("q")
    private PollType mPollType;
    @SerializedName("g")
    private List<Tag> mTags;
    @SerializedName("m")
    private BaseMedia mMedia;
    @SerializedName("o")
    private List<PollOption> mPollOptions;
    @SerializedName("n")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
    @SerializedName("y")
    private long mPublishTimestamp;
    @SerializedName("c")
    private int mCommentsCount;
    @SerializedName("u")
    private boolean mIsPush;
    @SerializedName("b")
    private boolean mBoardActive;

    /**
     * Gson skips transient fields, so these keep whatever the constructor Gson used assigned to
     * them.
     */
    private transient long mCreatorImageTimestamp;
    private transient MediaDownloadStatus mMediaDownloadStatus;
    private transient int mDownloadProgress;

    /**
     * The lists and media are stored by reference, so later changes to the caller's lists show up
     * in this object.
     */
    public BaseOpinion(String topic, String title, String text, PollType pollType, List<Tag> tags, BaseMedia media, List<PollOption> pollOptions,
                       String creator, String creatorName, long publishTimestamp, int commentsCount, boolean isPush, boolean boardActive, long creatorImageTimestamp, MediaDownloadStatus mediaDownloadStatus)
    {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mPollType = pollType;
        mTags = tags;
        mMedia = media;
        mPollOptions = pollOptions;
        mCreator = creator;
        mCreatorName = creatorName;
        mPublishTimestamp = publishTimestamp;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mMediaDownloadStatus = mediaDownloadStatus;
        // Progress is not a parameter and always starts at zero, whatever the download status
        // passed in.
        mDownloadProgress = 0;
    }

    /**
     * No-arg defaults: the topic stays null until set, so hashCode throws until setTopic
     * is called. A publish timestamp of -1 is below every real epoch-millis value, so unpublished
     * opinions sort last.
     */
    public BaseOpinion()
    {
        mTopic = null;
        mTitle = "";
        mText = "";
        mPollType = PollType.YES_NO;
        mTags = new ArrayList<>();
        mPollOptions = new ArrayList<>();
        mCreator = "";
        mPublishTimestamp = -1;
        mCommentsCount = 0;
        mMedia = null;
        mIsPush = false;
        mBoardActive = false;
        // Defaults to the construction time, not to any value from the server.
        mCreatorImageTimestamp = System.currentTimeMillis();
        mMediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
        mDownloadProgress = 0;
    }

    public String getTopic()
    {
        return mTopic;
    }

    public void setTopic(String topic)
    {
        mTopic = topic;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        mText = text;
    }

    public PollType getPollType()
    {
        return mPollType;
    }

    public void setPollType(PollType pollType)
    {
        mPollType = pollType;
    }

    public List<Tag> getTags()
    {
        return mTags;
    }

    public void setTags(List<Tag> tags)
    {
        mTags = tags;
    }

    public BaseMedia getMedia()
    {
        return mMedia;
    }

    public void setMedia(BaseMedia media)
    {
        mMedia = media;
    }

    public List<PollOption> getPollOptions()
    {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> pollOptions)
    {
        mPollOptions = pollOptions;
    }

    public String getCreator()
    {
        return mCreator;
    }

    public void setCreator(String creator)
    {
        mCreator = creator;
    }

    public String getCreatorName()
    {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName)
    {
        mCreatorName = creatorName;
    }

    public long getPublishTimestamp()
    {
        return mPublishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp)
    {
        mPublishTimestamp = publishTimestamp;
    }

    public int getCommentsCount()
    {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount)
    {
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

    public long getCreatorImageTimestamp()
    {
        return mCreatorImageTimestamp;
    }

    public void setCreatorImageTimestamp(long creatorImageTimestamp)
    {
        mCreatorImageTimestamp = creatorImageTimestamp;
    }

    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    // Newest opinions sort first.
    @Override
    public int compareTo(BaseOpinion baseOpinion)
    {
        // The argument comes first, which reverses natural order. For this=1000 and other=2000,
        // Long.compare(2000, 1000) returns 1, so this sorts after the newer one. Long.compare also
        // avoids the overflow that subtracting two longs could cause.
        return Long.compare(baseOpinion.getPublishTimestamp(), this.mPublishTimestamp);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Null and other types are never equal. Subclasses match a base instance with the same
        // topic.
        if (!(obj instanceof BaseOpinion))
        {
            return false;
        }
        String topic = ((BaseOpinion) obj).getTopic();
        // Two opinions that both have a null topic count as equal.
        return mTopic == null ? topic == null : mTopic.equals(topic);
    }

    @Override
    public int hashCode()
    {
        // Must stay consistent with equals: both use only the topic. A null topic throws here.
        return mTopic.hashCode();
    }

    /**
     * No range is enforced, so callers decide the scale.
     */
    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    /**
     * Checks only the poll type, so an instance of MultipleChoiceOpinion whose type is still
     * YES_NO returns false.
     */
    public boolean isMultipleChoice()
    {
        return mPollType == PollType.MULTIPLE_CHOICE;
    }
}
