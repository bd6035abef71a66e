package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * The user's vote on a single choice poll (the option id, under the key OpinionIf uses);
 * answered by a VoteResponse, or an AlreadyVoted when the user had voted.
 */
public class VoteMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("v")
    private int mVote;

    public VoteMessage(String topic, int vote, long id) {
        super(id);

        mTopic = topic;
        mVote = vote;
    }
}
