package team.uplink.app.mqtt.handler.user;

/**
 * Gets the id of a user that was updated.
 */
public interface UserUpdatedHandler {
    void handleUserUpdated(String userId);
}
