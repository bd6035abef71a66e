package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

/**
 * Pushed when the comments of a news item change: its topic and comments count now.
 */
public class NewsEavesdropperMessage extends BaseResponseMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("n")
    private int mCount;

    public NewsEavesdropperMessage(String topic, int count) {
        super(MessageType.NEWS_EAVESDROPPER);

        mTopic = topic;
        mCount = count;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getCount() {
        return mCount;
    }
}
