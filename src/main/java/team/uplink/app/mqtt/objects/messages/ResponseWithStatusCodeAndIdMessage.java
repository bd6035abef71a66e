package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * A response that reports the outcome of a request ("sc", the status code's int value) and names
 * the request by the id the app put into it ("ri"). Pushes the app did not ask for carry -1.
 */
public class ResponseWithStatusCodeAndIdMessage extends BaseResponseMessage {

    @SerializedName("sc")
    private StatusCode mStatusCode;

    @SerializedName("ri")
    private long mId;

    public ResponseWithStatusCodeAndIdMessage(MessageType type, StatusCode statusCode, long id) {
        super(type);
        mStatusCode = statusCode;
        mId = id;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }
}
