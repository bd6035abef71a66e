package team.uplink.app.mqtt.interfaces;

/**
 * Settings of one connect.
 */
public interface IMqttConnectOptions {

    /**
     * Seconds between keep-alive pings while the connection is idle.
     */
    void setKeepAliveInterval(int keepAliveInterval);

    /**
     * false keeps the session (subscriptions and queued messages) on the broker between connects.
     */
    void setCleanSession(boolean cleanSession);

    void setUserName(String userName);

    void setPassword(char[] password);
}
