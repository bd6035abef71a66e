package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;

/**
 * Applications of the user's tags (david: kitchen), listed from the server stand-in, their state
 * changed from a row, and a new one pushed into a filtered list.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    private MyApplication mApplication;

    @Before
    public void logIn() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApplication);
        MyUserManager.getInstance().setUserId("david");
        MyUserManager.getInstance().setToken("david-pass-4");
        MyUserManager.getInstance().setLoggedIn(true);
        mApplication.onMoveToForeground();
        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
        // what the login loads when the company's applications switch is on
        ApplicationsManager.getApplicationStates(null);
        assertTrue(AppHost.waitFor(mApplication, () -> !DbApplicationsManager.getAllApplicationStates().isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void stateChangedFromItsRowIsStored() {
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        assertTrue(AppHost.waitFor(mApplication, () -> Screens.visibleTexts(activity).contains("New knife set"), 20000));

        RecyclerView list = activity.findViewById(R.id.rv);
        View row = rowWithTitle(list, "New knife set");
        Spinner states = row.findViewById(R.id.states_spinner);
        String before = DbApplicationsManager.getApplicationWithTopic("g/a/2").getState().getId();
        // the row spinner lists the states as the server sent them
        int other = positionOfState("declined".equals(before) ? "open" : "declined");
        states.setSelection(other);

        String wanted = DbApplicationsManager.getAllApplicationStates().get(other).getId();
        assertTrue(AppHost.waitFor(mApplication,
                () -> wanted.equals(DbApplicationsManager.getApplicationWithTopic("g/a/2").getState().getId()), 20000));
    }

    @Test
    public void newApplicationInTheFilteredStateIsAdded() throws Exception {
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        Spinner filter = activity.findViewById(R.id.states_spinner);
        // position 0 is "all"; the states follow in the order the server sent them
        filter.setSelection(1 + positionOfState("open"));
        AppHost.waitFor(mApplication, () -> false, 500);

        String title = "Second oven " + System.nanoTime();
        publishAsAdmin("b/m/v1/admin_application_create",
                "{\"t\":\"" + title + "\",\"x\":\"The kitchen needs one.\",\"g\":[\"kitchen\"],\"s\":\"open\"}");

        assertTrue(AppHost.waitFor(mApplication, () -> Screens.visibleTexts(activity).contains(title), 20000));
    }

    private static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleTv = list.getChildAt(i).findViewById(R.id.item_title_tv);
            if (titleTv != null && title.contentEquals(titleTv.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static int positionOfState(String stateId) {
        int i = 0;
        for (team.uplink.app.model.objects.ApplicationState state : DbApplicationsManager.getAllApplicationStates()) {
            if (state.getId().equals(stateId)) {
                return i;
            }
            i++;
        }
        throw new AssertionError("no state " + stateId);
    }

    /** The company's own tools add applications; the test plays them as the admin david. */
    private static void publishAsAdmin(String topic, String payload) throws Exception {
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", "admin-tool", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("david");
        options.setPassword("david-pass-4".toCharArray());
        client.connect(options);
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
        client.disconnect();
        client.close();
    }
}
