/*
 * Reports a news topic's confirmation flag in a Gson-serialized response. The constructor fixes
 * the type to NEWS_CONFIRM and hands code and id to the base.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a NewsConfirmMessage: the topic and its confirmation state now.
 */
public class NewsConfirmResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Key "f" is also the key NewsConfirmMessage sends its request flag under, so both directions
     * share one JSON field name.
     */
    @SerializedName("f")
    private boolean mConfirmed;

    public NewsConfirmResponse(String topic, boolean confirmed, StatusCode code, long id) {
        super(MessageType.NEWS_CONFIRM, code, id);

        mTopic = topic;
        mConfirmed = confirmed;
    }

    public String getTopic() {
        return mTopic;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }
}
