package team.uplink.app.mqtt.handler.chat;

/**
 * Gets a change of a message's status: the id it had before (the sender's id for it), its
 * topic, its id now, and whether its media is to be shown.
 */
public interface MessageStatusHandler {
    void handleMessageStatusChange(String senderId, String topic, String messageId, boolean showMedia);
}
