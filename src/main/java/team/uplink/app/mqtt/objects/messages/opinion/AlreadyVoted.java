package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Answer to a vote on a single choice poll the user had voted on: the option voted before.
 */
public class AlreadyVoted extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("v")
    private int mOption;

    public AlreadyVoted(String topic, int option, StatusCode code, long id) {
        super(MessageType.ALREADY_VOTED, code, id);

        mTopic = topic;
        mOption = option;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getOption() {
        return mOption;
    }
}
