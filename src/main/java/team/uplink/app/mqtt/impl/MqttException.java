package team.uplink.app.mqtt.impl;

/**
 * A failed MQTT operation. The reason code is paho's (see org.eclipse.paho.client.mqttv3.MqttException).
 */
public class MqttException extends Exception {

    private final int mReasonCode;

    public MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
        super(cause.getMessage(), cause);
        mReasonCode = cause.getReasonCode();
    }

    public int getReasonCode() {
        return mReasonCode;
    }
}
