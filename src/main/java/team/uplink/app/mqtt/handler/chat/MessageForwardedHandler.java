package team.uplink.app.mqtt.handler.chat;

/**
 * Gets the id of the forward request the server confirmed.
 */
public interface MessageForwardedHandler {
    void handleMessageForwarded(long id);
}
