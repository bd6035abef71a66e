package team.uplink.app.mqtt.handler.news;

/**
 * Told that a page of news was stored; the screens read it from the database.
 */
public interface GetNewsHandler {
    void handleGetNews();
}
