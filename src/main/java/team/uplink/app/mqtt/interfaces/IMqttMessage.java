package team.uplink.app.mqtt.interfaces;

/**
 * A message that arrived on a subscribed topic.
 */
public interface IMqttMessage {

    byte[] getPayload();
}
