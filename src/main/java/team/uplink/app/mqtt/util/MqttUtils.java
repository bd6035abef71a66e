package team.uplink.app.mqtt.util;

/**
 * Values shared by the MQTT service and the screens that show its state.
 */
public class MqttUtils {

    /**
     * State of the app's connection to the broker, kept by MyUserManager and sent with the
     * "STATUS" broadcast (extra "STATUS_STATUS" holds the ordinal).
     */
    public enum ConnectionStatus {
        INITIAL,
        CONNECTED,
        NOTCONNECTED_WAITINGFORINTERNET,
        NOTCONNECTED_DATADISABLED,
        NOTCONNECTED_USERDISCONNECT,
        NOTCONNECTED_UNKNOWNREASON
    }
}
