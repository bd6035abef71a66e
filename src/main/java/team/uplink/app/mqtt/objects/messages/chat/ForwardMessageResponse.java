package team.uplink.app.mqtt.objects.messages.chat;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a ForwardMessageMessage; only status code and request id.
 */
public class ForwardMessageResponse extends ResponseWithStatusCodeAndIdMessage {

    public ForwardMessageResponse(StatusCode code, long id) {
        super(MessageType.MESSAGE_FORWARDED, code, id);
    }
}
