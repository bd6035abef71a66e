/*
 * Holds one suggestion as a Gson-mapped object, with topic, title, text, timestamp and state under
 * single-letter keys. Equality and hashing use the topic alone, while compareTo orders by
 * timestamp with the newest first.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.SuggestionState;

public class Suggestion implements Comparable<Suggestion> {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    /**
     * Primitive long, so compareTo never meets a null here.
     */
    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("z")
    private SuggestionState mState;

    public Suggestion(String topic, String title, String text, long timestamp, SuggestionState state) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mState = state;
    }

    /**
     * Builds a blank instance: null topic, empty title and text, timestamp -1 and PENDING state.
     * equals and hashCode throw NullPointerException until setTopic gives it a topic.
     */
    public Suggestion() {
        this.mTopic = null;
        this.mTitle = "";
        this.mText = "";
        this.mTimestamp = -1L;
        this.mState = SuggestionState.PENDING;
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

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public SuggestionState getState() {
        return mState;
    }

    public void setState(SuggestionState state) {
        mState = state;
    }

    @Override
    public int compareTo(Suggestion another) {
        // The arguments are swapped for descending order. With this at 100 and another at 300,
        // Long.compare(300, 100) is 1, so the newer suggestion sorts first. Equal timestamps give
        // 0 even when the topics differ.
        return Long.compare(another.getTimestamp(), mTimestamp);
    }

    /**
     * Throws NullPointerException when this topic is null; null and non-Suggestion arguments are
     * never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Suggestion)) return false;
        return mTopic.equals(((Suggestion) o).getTopic());
    }

    @Override
    public int hashCode() {
        // Like equals, this throws NullPointerException when the topic is null.
        return mTopic.hashCode();
    }
}
