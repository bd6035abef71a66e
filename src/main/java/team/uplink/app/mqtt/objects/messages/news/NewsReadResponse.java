package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * New count of a news item after a read (type NEWS_READ, read count) or a like (type NEWS_LIKE,
 * likes count). A negative id marks the copy sent to the other readers.
 */
public class NewsReadResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("n")
    private int mCount;

    public NewsReadResponse(MessageType type, String topic, int count, StatusCode code, long id) {
        super(type, code, id);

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
