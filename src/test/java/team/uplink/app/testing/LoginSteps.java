package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Steps of the login tests: puts a user back as the seed has it (password, never active) through
 * the server stand-in's own admin request b/m/v1/admin_user_reset, sent as the admin david.
 */
public final class LoginSteps {

    private LoginSteps() {
    }

    /** Reconnects the app as david, resets the user and waits until its profile shows it never active. */
    public static void resetUser(MyApplication application, String userId, String password) {
        // david first: a request the app sends between the disconnect and the switch (a screen's
        // answer, the foreground report) would connect the same client id as the user again
        MyUserManager.getInstance().setUserId("david");
        MyUserManager.getInstance().setToken("david-pass-4");
        MqttServiceDelegate.disconnect(application);
        AppHost.waitFor(application, () -> !MyUserManager.getInstance().isConnected(), 10000);
        MqttServiceDelegate.startService(application);
        assertTrue(AppHost.waitFor(application, () -> MyUserManager.getInstance().isConnected(), 20000));

        AtomicBoolean neverActive = new AtomicBoolean();
        LocalBroadcastReceiver receiver = new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (userId.equals(intent.getStringExtra("PROFILE_ID"))
                        && intent.getLongExtra("PUBLIC_PROFILE_LAST_ACTIVE", -1L) == 0L) {
                    neverActive.set(true);
                }
            }
        };
        // ahead of the screens' receivers, which consume the profile broadcast
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        filter.setPriority(Integer.MAX_VALUE);
        OrderEnabledLocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        JsonObject body = new JsonObject();
        body.addProperty("u", userId);
        body.addProperty("n", password);
        MyMessageManager.send(null, "b/m/v1/admin_user_reset", body.toString().getBytes(StandardCharsets.UTF_8), false, 2);
        UserMessagesManager.getUserProfile(null, userId);
        assertTrue(AppHost.waitFor(application, neverActive::get, 20000));
        OrderEnabledLocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
    }
}
