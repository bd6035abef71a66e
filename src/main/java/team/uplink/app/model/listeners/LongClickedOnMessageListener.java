package team.uplink.app.model.listeners;

/**
 * Told when the user long-clicks on a chat message.
 */
public interface LongClickedOnMessageListener {
    void onLongClickedOnMessage(String messageId, String userId);
}
