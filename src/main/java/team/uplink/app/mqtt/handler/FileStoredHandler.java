package team.uplink.app.mqtt.handler;

/**
 * Gets the files that were stored: the path of the stored file and the topic (or id) it
 * belongs to.
 */
public interface FileStoredHandler {
    void handleFileStoredMessage(String src, String topic);
}
