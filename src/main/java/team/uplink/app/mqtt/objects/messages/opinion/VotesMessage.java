package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * The user's votes on a multiple choice poll (the option ids, under the key
 * MultipleChoiceOpinionIf uses); answered like a VoteMessage.
 */
public class VotesMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("v")
    private List<Integer> mVotes;

    public VotesMessage(String topic, List<Integer> votes, long id) {
        super(id);

        mTopic = topic;
        mVotes = votes;
    }
}
