package team.uplink.app.mqtt.handler.news;

/**
 * Gets whether the news item with the topic is confirmed by the current user.
 */
public interface NewsConfirmHandler {
    void handleNewsConfirm(String topic, boolean confirmed);
}
