package team.uplink.app.mqtt.handler;

/**
 * Told when the user was logged out.
 */
public interface LoggedOutHandler {
    void handleLoggedOut();
}
