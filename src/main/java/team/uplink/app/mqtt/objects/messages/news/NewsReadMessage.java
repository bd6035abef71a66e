package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Tells the server that the user read a news item; answered by a NewsReadResponse.
 */
public class NewsReadMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    public NewsReadMessage(String topic, long id) {
        super(id);

        mTopic = topic;
    }
}
