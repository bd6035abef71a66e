/*
 * Holds one application as Gson maps it from one-letter JSON keys through SerializedName. The
 * constructor sets every field. Afterwards only the state and the tag list can change, through
 * their setters, while topic, title, text, timestamp and creator stay as constructed.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An application (a request filed by a user) with its processing state. Its topic is also the
 * topic of its comment board. Timestamps are in microseconds.
 */
public class Application {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("s")
    private String mCreator;

    @SerializedName("d")
    private String mCreatorName;

    @SerializedName("z")
    private ApplicationState mState;

    @SerializedName("g")
    private List<Tag> mTags;

    public Application(String topic, String title, String text, long timestamp, String creator, String creatorName,
                       ApplicationState state, List<Tag> tags) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mState = state;
        mTags = tags;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public ApplicationState getState() {
        return mState;
    }

    /**
     * Changes the state in place, so every holder of this object sees the new state.
     */
    public void setState(ApplicationState state) {
        mState = state;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * The list is kept as given, not copied, so the caller and this object share it.
     */
    public void setTags(List<Tag> tags) {
        mTags = tags;
    }
}
