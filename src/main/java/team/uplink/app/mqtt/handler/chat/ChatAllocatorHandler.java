package team.uplink.app.mqtt.handler.chat;

/**
 * Gets the topic of a chat whose messages were just stored, with the number of messages.
 */
public interface ChatAllocatorHandler {
    void handleChatAllocatorMessage(String groupTopic, int amount);
}
