package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Request to forward a message of one group to another group. The server publishes the copy to
 * the destination group and answers with a ForwardMessageResponse carrying this request's id.
 */
public class ForwardMessageMessage extends BaseIdMessage {

    /**
     * Group topic the message is in.
     */
    @SerializedName("p")
    private String mTopic;

    /**
     * Id of the message to forward.
     */
    @SerializedName("i")
    private String mSource;

    /**
     * Group topic to forward it to.
     */
    @SerializedName("d")
    private String mDestination;

    public ForwardMessageMessage(String topic, String source, String destination, long id) {
        super(id);

        mTopic = topic;
        mSource = source;
        mDestination = destination;
    }
}
