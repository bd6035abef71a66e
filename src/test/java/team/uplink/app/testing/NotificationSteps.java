package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Steps of the notification and message search tests: ben logged in with his groups subscribed,
 * and another seeded user as a plain MQTT client writing to a group.
 */
public final class NotificationSteps {

    private NotificationSteps() {
    }

    /**
     * Logs ben in, loads his groups and waits until the service has subscribed them: the broker
     * secret is asked after the subscriptions, and the service works its intents in order.
     */
    public static void benWithHisGroups(MyApplication application) {
        AppHost.install(application);
        MyUserManager.getInstance().setUserId("ben");
        MyUserManager.getInstance().setToken("ben-pass-2");
        MyUserManager.getInstance().setLoggedIn(true);
        application.onMoveToForeground();
        MqttServiceDelegate.startService(application);
        assertTrue(AppHost.waitFor(application, () -> MyUserManager.getInstance().isConnected(), 20000));

        AtomicBoolean received = new AtomicBoolean();
        LocalBroadcastReceiver receiver = new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        };
        OrderEnabledLocalBroadcastManager.getInstance(application).registerReceiver(receiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT"));
        GroupsManager.getMyGroups(null);
        assertTrue(AppHost.waitFor(application, received::get, 20000));
        OrderEnabledLocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        MyMessageManager.getInstance().getBrokerSecret(null);
        assertTrue(AppHost.waitFor(application, () -> MyCompanyManager.getInstance().getSecretKey() != null, 20000));
    }

    /** a plain MQTT client of a seeded user, as another user's device */
    public static MqttClient client(String user, String password, String run) throws Exception {
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", user + "-" + run, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        client.connect(options);
        return client;
    }

    /** a text message as a client publishes it to a group topic */
    public static byte[] text(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("mt", "TEXT");
        m.addProperty("t", text);
        return m.toString().getBytes(StandardCharsets.UTF_8);
    }
}
