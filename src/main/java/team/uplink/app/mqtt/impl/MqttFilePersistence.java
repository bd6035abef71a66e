package team.uplink.app.mqtt.impl;

import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Keeps the messages in flight of a client in files below the given directory, so qos 1 and 2
 * deliveries survive a reconnect.
 */
public class MqttFilePersistence extends MqttDefaultFilePersistence {

    public MqttFilePersistence(String directory) {
        super(directory);
    }
}
