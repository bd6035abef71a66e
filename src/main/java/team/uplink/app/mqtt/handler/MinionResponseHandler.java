package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Gets the server's plain answers, which only tell that the request of the given type is done.
 */
public interface MinionResponseHandler {
    void handleMinionResponse(MessageType messageType);
}
