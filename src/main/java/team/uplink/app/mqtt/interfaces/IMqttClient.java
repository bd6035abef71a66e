package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.mqtt.impl.MqttException;

/**
 * One MQTT connection of this app to the broker, with a fixed client id.
 */
public interface IMqttClient {

    String getClientId();

    boolean isConnected();

    /**
     * Arrivals, delivery confirmations and a lost connection are reported to this callback. Set it
     * before connecting, so nothing queued for this client id is missed.
     */
    void setCallback(IMqttCallback callback);

    /**
     * Blocks until the broker has accepted or refused the connection.
     */
    void connect(IMqttConnectOptions options) throws MqttException;

    void disconnect() throws MqttException;

    /**
     * Hands the message over for sending and returns at once, without waiting for the delivery.
     * The returned token's message id is the one deliveryComplete reports later (0 for qos 0).
     */
    IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void subscribe(String topic, int qos) throws MqttException;

    void unsubscribe(String topic) throws MqttException;
}
