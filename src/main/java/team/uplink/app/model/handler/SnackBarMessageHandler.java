package team.uplink.app.model.handler;

/**
 * Shows a short message to the user.
 */
public interface SnackBarMessageHandler {
    void handleSnackbarMessage(String message);
}
