package team.uplink.app.mqtt.handler.news;

/**
 * Gets the topic of a news item and how many have read it now.
 */
public interface NewsReadHandler {
    void handleNewsRead(String topic, int count);
}
