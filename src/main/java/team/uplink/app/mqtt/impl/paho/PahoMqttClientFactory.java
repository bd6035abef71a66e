package team.uplink.app.mqtt.impl.paho;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.interfaces.IMqttClient;

/**
 * Creates IMqttClients backed by paho's blocking client, connecting over TLS.
 */
public class PahoMqttClientFactory {

    public IMqttClient create(String host, int port, String clientId, MqttFilePersistence persistence) throws MqttException {
        try {
            return new PahoMqttClient("ssl://" + host + ":" + port, clientId, persistence);
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            // Every failure is wrapped as the base MqttException, so a failing store arrives here
            // without the persistence subtype.
            throw new MqttException(ex);
        }
    }
}
