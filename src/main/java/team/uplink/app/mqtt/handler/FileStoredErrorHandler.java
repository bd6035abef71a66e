package team.uplink.app.mqtt.handler;

/**
 * Gets the files that could not be stored: the path and the topic (or id) they belong to.
 */
public interface FileStoredErrorHandler {
    void handleFileStoredErrorMessage(String src, String topic);
}
