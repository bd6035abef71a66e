package team.uplink.app.mqtt.impl;

import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;

/**
 * Connect options of the paho client; the setters of IMqttConnectOptions are paho's own.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions implements IMqttConnectOptions {

    public MqttConnectOptions() {
        super();
        // Requests are published without waiting for their delivery, and a login sends a burst of
        // them; paho's default of 10 messages in flight would refuse the rest.
        setMaxInflight(100);
    }
}
