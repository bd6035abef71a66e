/*
 * Pushes a poll topic with its new comment count. The constructor passes only the type
 * OPINION_EAVESDROPPER to the base, with no status code or request id.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

/**
 * Pushed when the comments of a poll change: its topic and comments count now.
 */
public class OpinionEavesdropperMessage extends BaseResponseMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Key "n" holds the count, as it does in NewsEavesdropperMessage.
     */
    @SerializedName("n")
    private int mCount;

    public OpinionEavesdropperMessage(String topic, int count) {
        super(MessageType.OPINION_EAVESDROPPER);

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
