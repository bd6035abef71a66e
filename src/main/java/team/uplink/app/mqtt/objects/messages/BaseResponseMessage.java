package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Base of every payload the server sends and of chat messages: the message type under "mt", by
 * name. It is exposed, so chat messages sent with only their exposed fields still carry it.
 */
public class BaseResponseMessage {

    @Expose
    @SerializedName("mt")
    private MessageType mType;

    public BaseResponseMessage(MessageType type) {
        mType = type;
    }

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }
}
