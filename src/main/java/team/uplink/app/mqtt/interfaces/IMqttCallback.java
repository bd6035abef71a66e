package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * Receives the events of an IMqttClient. All methods run on the client's callback thread.
 */
public interface IMqttCallback {

    void connectionLost(Throwable cause);

    void messageArrived(String topic, IMqttMessage message);

    /**
     * A message published with qos 1 or 2 has reached the broker; the token carries its message id.
     */
    void deliveryComplete(IMqttDeliveryToken token);
}
