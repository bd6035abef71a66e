package team.uplink.app.mqtt.handler.news;

/**
 * Gets the topic of a news item and how many have seen it now.
 */
public interface NewsEavesdropperHandler {
    void handleNewsEavesdropper(String topic, int count);
}
