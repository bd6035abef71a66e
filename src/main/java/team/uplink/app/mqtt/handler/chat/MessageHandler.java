package team.uplink.app.mqtt.handler.chat;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Gets a chat message that was just received, as stored.
 */
public interface MessageHandler {
    void handleMessage(CommMessage message);
}
