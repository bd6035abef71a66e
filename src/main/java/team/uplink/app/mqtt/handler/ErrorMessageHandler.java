package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Gets the failed requests: the status code and the type of the message that failed.
 */
public interface ErrorMessageHandler {
    void handleErrorMessage(StatusCode statusCode, MessageType messageType);
}
