package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Gets the changes of the broker connection status.
 */
public interface StatusHandler {
    void handleStatus(MqttUtils.ConnectionStatus connectionStatus, String message);
}
