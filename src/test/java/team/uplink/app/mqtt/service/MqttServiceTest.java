package team.uplink.app.mqtt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import com.evernote.android.job.JobManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.testing.AppHost;

/**
 * The app's MQTT core against the real broker and the server stand-in (bash stubs/start-host.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    private MyApplication mApplication;

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApplication);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void applicationStartSetsUpJobsAndChannels() {
        assertNotNull(JobManager.instance());
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("uplink_chat_messages_id"));
        assertNotNull(manager.getNotificationChannel("uplink_default_messages_id"));
    }

    @Test
    public void requestIsAnsweredByTheServer() {
        MyUserManager.getInstance().setUserId("ben");
        MyUserManager.getInstance().setToken("ben-pass-2");
        foreground();

        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));

        MyMessageManager.getInstance().getBrokerSecret(null);
        assertTrue(AppHost.waitFor(mApplication, () -> MyCompanyManager.getInstance().getSecretKey() != null, 20000));
        assertEquals("7f3c9a1e5b2d4c6f8a0e1b3d5c7f9a2e", MyCompanyManager.getInstance().getSecretKey());
    }

    @Test
    public void wrongPasswordGivesConnectError() {
        AtomicInteger errorType = new AtomicInteger(-1);
        OrderEnabledLocalBroadcastManager.getInstance(mApplication).registerReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errorType.set(intent.getIntExtra("ERROR_TYPE", -1));
            }
        }, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
        MyUserManager.getInstance().setUserId("ben");
        MyUserManager.getInstance().setToken("not-his-password");
        foreground();

        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> errorType.get() != -1, 20000));
        assertEquals(MessageType.CONNECT.getValue(), errorType.get());
        assertTrue(!MyUserManager.getInstance().isConnected());
    }

    /** The app starts the service only in the foreground, as the process lifecycle reports it. */
    private void foreground() {
        mApplication.onMoveToForeground();
    }
}
