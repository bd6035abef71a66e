package team.uplink.app.mqtt.handler.news;

/**
 * Gets the topic of a news item that was deleted.
 */
public interface NewsDeletedHandler {
    void handleNewsDeleted(String topic);
}
