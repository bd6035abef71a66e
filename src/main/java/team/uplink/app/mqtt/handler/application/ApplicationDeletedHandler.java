package team.uplink.app.mqtt.handler.application;

/**
 * Gets the id of an application that was deleted.
 */
public interface ApplicationDeletedHandler {
    void handleApplicationDeleted(String applicationId);
}
