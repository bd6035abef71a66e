package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Current vote counts of one opinion poll, as the server reports them.
 */
public class OpinionResult {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private List<PollOption> mPollOptions;

    public OpinionResult(String topic, List<PollOption> pollOptions) {
        mTopic = topic;
        mPollOptions = pollOptions;
    }

    public String getTopic() {
        return mTopic;
    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }
}
