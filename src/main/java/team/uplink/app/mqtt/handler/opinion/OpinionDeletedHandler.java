package team.uplink.app.mqtt.handler.opinion;

/**
 * Gets the topic of a poll that was deleted.
 */
public interface OpinionDeletedHandler {
    void handleOpinionDeleted(String topic);
}
