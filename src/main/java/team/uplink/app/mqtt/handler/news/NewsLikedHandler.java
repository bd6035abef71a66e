package team.uplink.app.mqtt.handler.news;

/**
 * Gets the topic of a news item, its number of likes and whether the current user likes it.
 */
public interface NewsLikedHandler {
    void handleNewsLiked(String topic, int count, boolean liked);
}
