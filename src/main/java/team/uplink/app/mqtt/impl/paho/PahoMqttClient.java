/*
 * Adapts paho's blocking MqttClient to IMqttClient: each call is passed on to the paho client, and
 * every paho exception thrown after construction goes through wrap, so callers only see the app's
 * MqttException or its MqttPersistenceException. setCallback puts an adapter between paho and the
 * app's IMqttCallback, which hands messages on, keeps runtime exceptions of message handling away
 * from paho and runs delivery confirmations under this object's lock.
 * MqttJobPublisher.publishCommMessage takes that same lock while it publishes and stores the token
 * id, so a confirmation waits until both steps are done.
 */
package team.uplink.app.mqtt.impl.paho;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;

/**
 * IMqttClient over paho's MqttClient. Paho's exceptions are rethrown as the app's own.
 */
class PahoMqttClient implements IMqttClient {

    private final MqttClient mClient;

    PahoMqttClient(String serverUri, String clientId, MqttFilePersistence persistence) throws org.eclipse.paho.client.mqttv3.MqttException {
        // Paho's exception is passed on unwrapped here; PahoMqttClientFactory turns it into the
        // app's MqttException.
        mClient = new MqttClient(serverUri, clientId, persistence);
    }

    @Override
    public String getClientId() {
        return mClient.getClientId();
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    @Override
    public void setCallback(final IMqttCallback callback) {
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    // IMqttMessage has getPayload as its only method, so a method reference to the
                    // paho message's getPayload serves as the IMqttMessage.
                    callback.messageArrived(topic, message::getPayload);
                } catch (RuntimeException ex) {
                    // Paho drops the connection when this throws, and the broker would hand the
                    // same message over again on the next connect, so a payload the app cannot
                    // handle is logged and left behind.
                    Log.e("mqtt", "message on " + topic + " not handled", ex);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Publishers that store the token's message id hold this client's lock while they
                // publish and store, so the confirmation waits until the id is stored.
                synchronized (PahoMqttClient.this) {
                    // PahoMqttClient.this, not plain this: inside the anonymous class this would
                    // be the paho callback object, which no publisher locks, and the wait for a
                    // stored token id would be lost.
                    callback.deliveryComplete(token);
                }
            }
        });
    }

    @Override
    public void connect(IMqttConnectOptions options) throws MqttException {
        try {
            // The options must be this app's MqttConnectOptions, which extends paho's class; any
            // other IMqttConnectOptions fails this cast with a ClassCastException, which wrap does
            // not catch.
            mClient.connect((org.eclipse.paho.client.mqttv3.MqttConnectOptions) options);
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public void disconnect() throws MqttException {
        try {
            mClient.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        // Paho accepts only qos 0, 1 or 2 and throws IllegalArgumentException for any other value,
        // before the try below.
        message.setQos(qos);
        message.setRetained(retained);
        try {
            return mClient.getTopic(topic).publish(message);
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public void subscribe(String topic, int qos) throws MqttException {
        try {
            mClient.subscribe(topic, qos);
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public void unsubscribe(String topic) throws MqttException {
        try {
            mClient.unsubscribe(topic);
        } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
            throw wrap(ex);
        }
    }

    private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException ex) {
        // Checked first because paho's MqttPersistenceException extends its MqttException; the
        // subtype is kept so callers can catch store failures on their own.
        if (ex instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
            return new MqttPersistenceException((org.eclipse.paho.client.mqttv3.MqttPersistenceException) ex);
        }
        return new MqttException(ex);
    }
}
