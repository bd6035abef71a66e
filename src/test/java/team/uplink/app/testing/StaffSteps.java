package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Steps of the staff directory tests (after AppHost.install): a user connected through the service
 * (id and token set, no login screen, so no "active" is reported), the tags and users loaded as the login loads
 * them, and a second device of another user, a plain MQTT client on the broker.
 */
public final class StaffSteps {

    private StaffSteps() {
    }

    /** Connects the app as the user and loads all tags, the user's tags and all users. */
    public static void connect(MyApplication app, String userId, String password) {
        MyUserManager.getInstance().setUserId(userId);
        MyUserManager.getInstance().setToken(password);
        app.onMoveToForeground();
        MqttServiceDelegate.startService(app);
        assertTrue(AppHost.waitFor(app, () -> MyUserManager.getInstance().isConnected(), 20000));
        TagsManager.getAllTags(null);
        TagsManager.getMyTags(null);
        UserMessagesManager.getUsers(null, null);
        assertTrue(AppHost.waitFor(app, () -> DbManager.getInstance().getUser(userId) != null, 20000));
    }

    /**
     * Another user's device: subscribes to the topic and queues the payloads it receives there.
     */
    public static MqttClient listen(String userId, String password, String topic, BlockingQueue<String> received)
            throws Exception {
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883",
                "test-" + UUID.randomUUID().toString().replace("-", ""), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userId);
        options.setPassword(password.toCharArray());
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe(topic, 1, (t, message) -> received.add(new String(message.getPayload(), "UTF-8")));
        return client;
    }

    public static BlockingQueue<String> queue() {
        return new LinkedBlockingQueue<>();
    }
}
