/*
 * Returns a single message envelope under "w", typed MESSAGE_GET, matched to its GetMessage by the
 * request id.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * Response to a GetMessage: the message in its envelope, null when there is no such message.
 */
public class GetMessageResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("w")
    private CommMessageWrapper mWrapperMessage;

    public GetMessageResponse(CommMessageWrapper wrapperMessage, StatusCode code, long id) {
        super(MessageType.MESSAGE_GET, code, id);

        mWrapperMessage = wrapperMessage;
    }

    /**
     * Returns the stored envelope as is; callers must check for null, which stands for a missing
     * message, before unwrapping.
     */
    public CommMessageWrapper getWapperMsg() {
        return mWrapperMessage;
    }
}
