package team.uplink.app.mqtt.impl;

/**
 * The client's message store could not be read or written.
 */
public class MqttPersistenceException extends MqttException {

    public MqttPersistenceException(org.eclipse.paho.client.mqttv3.MqttPersistenceException cause) {
        super(cause);
    }
}
