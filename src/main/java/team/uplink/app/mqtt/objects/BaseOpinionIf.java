/*
 * Holds one poll-style opinion as it travels in JSON, with Gson mapping each field to a short key
 * through @SerializedName. OpinionIf and MultipleChoiceOpinionIf extend it with a vote field of
 * their own and reuse these fields and accessors. Each field is a plain value with a getter and
 * setter. No constructor or setter checks or copies what it is given, so list arguments stay
 * shared with the caller. Instances sort newest first through compareTo, which reads only the
 * publish timestamp.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class BaseOpinionIf implements Comparable<BaseOpinionIf> {

    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("q")
    private PollType mPollType;
    @SerializedName("g")
    private List<String> mTags;
    @SerializedName("o")
    private List<PollOption> mPollOptions;
    @SerializedName("n")
    private String mCreator;
    /**
     * Publish time as a primitive long, so it has no null state. The no-arg constructor sets it to
     * -1, and compareTo orders on this field alone.
     */
    @SerializedName("y")
    private long mPublishTimestamp;
    @SerializedName("c")
    private int mCommentsCount;
    @SerializedName("m")
    private BaseMedia mMedia;
    @SerializedName("u")
    private boolean mIsPush;
    @SerializedName("b")
    private boolean mBoardActive;
    @SerializedName("d")
    private String mCreatorName;

    /**
     * Fields that are not set from the JSON keep these defaults: empty title, text and creator,
     * empty tag and option lists, YES_NO poll type, timestamp -1, zero comments and both flags
     * false. Topic and media stay null, and creator name is not assigned here, so it stays null as
     * well.
     */
    public BaseOpinionIf() {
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
    }

    /**
     * Assigns every argument exactly as given, including null. The tag and option lists are stored
     * by reference, so later changes the caller makes to those lists show through this object.
     */
    public BaseOpinionIf(String topic, String title, String text, PollType pollType, List<String> tags, BaseMedia media,
                         List<PollOption> pollOptions, String creator, String creatorName, long publishTimestamp, int commentsCount,
                         boolean isPush, boolean boardActive) {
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

    public PollType getPollType() {
        return mPollType;
    }

    public void setPollType(PollType pollType) {
        mPollType = pollType;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        mMedia = media;
    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> pollOptions) {
        mPollOptions = pollOptions;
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

    public long getPublishTimestamp() {
        return mPublishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        mPublishTimestamp = publishTimestamp;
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

    public void setPush(boolean isPush) {
        mIsPush = isPush;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        mBoardActive = boardActive;
    }

    // Newest first: orders by publish timestamp, descending
    @Override
    public int compareTo(BaseOpinionIf boi) {
        // The argument's timestamp is compared against this one's, which reverses the natural
        // order. With this at 100 and the other at 200, Long 200 compared to 100 is positive, so
        // this sorts after the other and 200 comes first. Equal timestamps give 0.
        return Long.valueOf(boi.getPublishTimestamp()).compareTo(mPublishTimestamp);
    }
}
