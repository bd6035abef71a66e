package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * The poll options with their counts after a vote. The voter gets it with the id of the vote
 * request, the other members with a negative id.
 */
public class VoteResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private List<PollOption> mPollOptions;

    public VoteResponse(String topic, List<PollOption> pollOptions, StatusCode code, long id) {
        super(MessageType.OPINION_VOTE, code, id);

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
