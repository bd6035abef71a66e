package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Answer to a vote on a multiple choice poll the user had voted on: the options voted before.
 */
public class AlreadyVotedMultipleChoice extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("v")
    private ArrayList<Integer> mVotes;

    public AlreadyVotedMultipleChoice(String topic, ArrayList<Integer> votes, StatusCode code, long id) {
        super(MessageType.ALREADY_VOTED, code, id);

        mTopic = topic;
        mVotes = votes;
    }

    public String getTopic() {
        return mTopic;
    }

    public ArrayList<Integer> getVotes() {
        return mVotes;
    }
}
