package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Steps of the settings tests: a user logged in through the service,
 * without the login screen and without telling the server the user is active, so a
 * never-active seed user stays so.
 */
public final class SettingsSteps {

    private static final AtomicInteger sConnects = new AtomicInteger();
    private static final AtomicLong sLastConfig = new AtomicLong();
    private static final AtomicInteger sConfigs = new AtomicInteger();
    private static LocalBroadcastReceiver sMinions;

    private SettingsSteps() {
    }

    /** The connects (TOKEN) the app reported since logIn. */
    public static int connects() {
        return sConnects.get();
    }

    /** Time of the last USER_CONFIG answer the app handled since logIn. */
    public static long lastConfigAnswer() {
        return sLastConfig.get();
    }

    /** The USER_CONFIG answers the app handled since logIn. */
    public static int configAnswers() {
        return sConfigs.get();
    }

    /** Drops the app singletons an earlier test's application left behind (Robolectric keeps statics). */
    public static void resetSingletons() throws Exception {
        for (String[] f : new String[][] {{"team.uplink.app.model.manager.MyUserManager", "sInstance"},
                {"team.uplink.app.model.helper.OfficeTimeHelper", "sOfficeTimeHelper"},
                {"team.uplink.app.model.manager.NotificationsManager", "sNotificationsManager"},
                {"team.uplink.app.model.manager.db.DbManager", "mDbManager"},
                {"team.uplink.app.model.manager.db.DatabaseHelper", "mDbHelper"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Connects as the user and marks the user logged in only after the foreground's delayed
     * "user active" check (500 ms) has passed.
     */
    public static void logIn(MyApplication application, String userId, String password) {
        AppHost.install(application);
        if (sMinions != null) {
            OrderEnabledLocalBroadcastManager.getInstance(application).unregisterReceiver(sMinions);
        }
        sMinions = new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("MINION_TYPE", -1);
                if (type == MessageType.TOKEN.getValue()) {
                    sConnects.incrementAndGet();
                } else if (type == MessageType.USER_CONFIG.getValue()) {
                    sLastConfig.set(System.currentTimeMillis());
                    sConfigs.incrementAndGet();
                }
            }
        };
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(2000); // ahead of the screens' receivers, which consume it
        OrderEnabledLocalBroadcastManager.getInstance(application).registerReceiver(sMinions, filter);
        application.onMoveToForeground();
        long start = System.currentTimeMillis();
        MyUserManager.getInstance().setUserId(userId);
        MyUserManager.getInstance().setToken(password);
        MqttServiceDelegate.startService(application);
        assertTrue(AppHost.waitFor(application, () -> MyUserManager.getInstance().isConnected()
                && System.currentTimeMillis() - start > 1000, 20000));
        MyUserManager.getInstance().setLoggedIn(true);
    }

    /** Leaves no logged-in user and no singletons of this application to the tests after. */
    public static void logOut() throws Exception {
        MyUserManager.getInstance().setLoggedIn(false);
        resetSingletons();
    }

    /**
     * Puts a changed password back with a plain MQTT client of the user, unless the broker takes
     * the seed password already; returns once it does.
     */
    public static void restorePassword(String userId, String changed, String seed) throws Exception {
        if (brokerTakes(userId, seed)) {
            return;
        }
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", userId + "-restore-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userId);
        options.setPassword(changed.toCharArray());
        client.connect(options);
        client.publish("b/m/v1/user_password", ("{\"o\":\"" + changed + "\",\"n\":\"" + seed + "\",\"ri\":1}")
                .getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
        long end = System.currentTimeMillis() + 10000;
        while (!brokerTakes(userId, seed) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(brokerTakes(userId, seed));
    }

    private static boolean brokerTakes(String userId, String password) throws MqttException {
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", userId + "-check-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userId);
        options.setPassword(password.toCharArray());
        try {
            client.connect(options);
            client.disconnect();
            return true;
        } catch (MqttException e) {
            return false;
        } finally {
            client.close();
        }
    }

    /** Disconnects and connects again with the password: true when the broker takes it, false on a refused connect. */
    public static boolean reconnects(MyApplication application, String password) {
        // the password first: a request sent between the disconnect and the change would connect with the old one
        MyUserManager.getInstance().setToken(password);
        MqttServiceDelegate.disconnect(application);
        AppHost.waitFor(application, () -> !MyUserManager.getInstance().isConnected(), 10000);
        AtomicInteger errors = new AtomicInteger();
        LocalBroadcastReceiver receiver = new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("ERROR_TYPE", -1) == MessageType.CONNECT.getValue()) {
                    errors.incrementAndGet();
                }
            }
        };
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(2000); // ahead of the screens' receivers, which consume errors
        OrderEnabledLocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        MqttServiceDelegate.startService(application);
        AppHost.waitFor(application, () -> MyUserManager.getInstance().isConnected() || errors.get() > 0, 20000);
        OrderEnabledLocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        return MyUserManager.getInstance().isConnected();
    }
}
