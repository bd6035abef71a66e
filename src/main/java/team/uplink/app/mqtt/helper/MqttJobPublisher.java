package team.uplink.app.mqtt.helper;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.io.File;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * MQTT work outside the MQTT service: a short-lived client for code running in the background (the
 * notification reply service), and publishing chat messages on a client that a job or the service
 * holds.
 */
public class MqttJobPublisher {

    /**
     * Creates a client for the stored user, persisting in the app's "MqttConnection" directory.
     * Returns null without stored credentials or when the client cannot be created.
     */
    public static IMqttClient initMqttClient(Context context) {
        if (!MyUserManager.getInstance().doCredentialsExist()) {
            return null;
        }
        try {
            File dir = context.getDir("MqttConnection", Context.MODE_PRIVATE);
            return new PahoMqttClientFactory().create(MyCompanyManager.getInstance().getBrokerHostName(), 8883,
                    MyUserManager.getInstance().getClientId(), new MqttFilePersistence(dir.getAbsolutePath()));
        } catch (MqttException ex) {
            Log.e("mqtt", "client not created", ex);
            return null;
        }
    }

    /**
     * The options every connect of this app uses: the user id as user name, the token as password,
     * a session the broker keeps between connects, and a ping each minute.
     */
    public static IMqttConnectOptions createConnectOptions() {
        IMqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setKeepAliveInterval(60);
        connectOptions.setCleanSession(false);
        connectOptions.setUserName(MyUserManager.getInstance().getUserId());
        connectOptions.setPassword(MyUserManager.getInstance().getToken().toCharArray());
        return connectOptions;
    }

    /**
     * Waits until no other connect of this client id runs (or its claim is stale), claims the
     * connect mutex and connects. The claim is released by disconnectFromBroker, or here when the
     * connect fails.
     */
    public static boolean connectToBroker(IMqttClient client, IMqttCallback callback) {
        while (!ConnectMutexChecker.sRunning.compareAndSet(false, true) && !ConnectMutexChecker.isRuntimeExpired()) {
            SystemClock.sleep(200);
        }
        ConnectMutexChecker.setRunTimestamp();
        client.setCallback(callback);
        try {
            client.connect(createConnectOptions());
            return true;
        } catch (MqttException ex) {
            Log.e("mqtt", "connect failed: " + ex.getReasonCode());
            ConnectMutexChecker.sRunning.compareAndSet(true, false);
            return false;
        }
    }

    public static boolean isOnline() {
        return ConnectionDetector.isConnected();
    }

    /**
     * Disconnects on a thread of its own, because paho refuses a disconnect from its callback
     * thread (where deliveryComplete runs), then releases the connect mutex.
     */
    public static void disconnectFromBroker(final IMqttClient client) {
        new Thread(() -> {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (MqttException ex) {
                Log.e("mqtt", "disconnect failed: " + ex.getReasonCode());
            } finally {
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
            }
        }).start();
    }

    /**
     * Publishes a chat message with qos 2 and stores the delivery token's id in the message's token
     * row, which deliveryComplete then finds. The client stays locked until the id is stored, so
     * the confirmation cannot overtake it.
     */
    public static void publishCommMessage(IMqttClient client, String topic, byte[] payload, String messageId) {
        try {
            synchronized (client) {
                IMqttDeliveryToken token = client.publish(topic, payload, 2, false);
                DbChatsManager.insertMessageToken(new MessageToken(messageId, token.getMessageId(), MessageStatus.SIGNED));
            }
        } catch (MqttException ex) {
            Log.e("mqtt", "chat message " + messageId + " not published: " + ex.getReasonCode());
            // a chat screen that listens for errors (the board) shows that the text was not sent
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.TEXT);
        }
    }
}
