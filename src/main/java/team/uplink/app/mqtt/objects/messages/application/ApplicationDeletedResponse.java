package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * The topic of an application the server deleted, pushed to the users of its tags.
 */
public class ApplicationDeletedResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    public ApplicationDeletedResponse(String value, StatusCode code, long id) {
        super(MessageType.APPLICATION_DELETED, code, id);

        mTopic = value;
    }

    public String getTopic() {
        return mTopic;
    }
}
