package team.uplink.app.mqtt.handler.misc;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Gets the progress of a download in percent: the type of what is downloaded, its topic and
 * its id.
 */
public interface DownloadProgressHandler {
    void handleDownloadProgress(MessageType messageType, String topic, String id, int progress);
}
