package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;

/**
 * Applications of the user's tags (david: kitchen), listed from the server stand-in, their state
 * changed from a row, and a new one pushed into a filtered list. Applications that earlier runs
 * pushed stay on the stand-in, newer than the seeded one, and the screen has room for about one
 * row: the tests scroll the list to the row they look for, as a user would.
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
        // the states, as the login asks for them while the company's applications switch is on
        ApplicationsManager.getApplicationStates(null);
        assertTrue(AppHost.waitFor(mApplication, () -> !DbApplicationsManager.getAllApplicationStates().isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void seededApplicationOfTheUsersTagIsListed() {
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        // the seeded one is the oldest: scrolled to row by row
        int[] position = {0};
        assertTrue(AppHost.waitFor(mApplication, () -> {
            list.scrollToPosition(position[0]++ % Math.max(1, list.getAdapter().getItemCount()));
            return Screens.visibleTexts(activity).contains("New knife set");
        }, 20000));
    }

    @Test
    public void stateChangedFromItsRowIsStoredAndShown() {
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        assertTrue(AppHost.waitFor(mApplication, () -> list.getChildCount() > 0, 20000));

        // the newest application of the user's tags; its row's spinner carries its topic
        String topic = (String) list.getChildAt(0).<Spinner>findViewById(R.id.states_spinner).getTag();
        String before = DbApplicationsManager.getApplicationWithTopic(topic).getState().getId();
        selectStateInRow(list, topic, "declined".equals(before) ? "open" : "declined");
        String updated = activity.getString(R.string.application_state_updated);
        assertTrue(AppHost.waitFor(mApplication, () -> updated.equals(ShadowToast.getTextOfLatestToast()), 20000));

        // the state the application had, for the other tests
        selectStateInRow(list, topic, before);
    }

    @Test
    public void newApplicationInTheFilteredStateIsAdded() throws Exception {
        // counts the answers to the screen's requests for applications without taking them
        AtomicInteger pages = new AtomicInteger();
        IntentFilter answers = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_APPLICATIONS_INTENT");
        answers.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY + 1);
        OrderEnabledLocalBroadcastManager.getInstance(mApplication).registerReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pages.incrementAndGet();
            }
        }, answers);
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        Spinner filter = activity.findViewById(R.id.states_spinner);
        assertTrue(AppHost.waitFor(mApplication, () -> filter.getCount() > 1, 20000));
        // position 0 is "all"; the states follow in the order the server sent them
        filter.setSelection(1 + positionOfState("open"));
        // the first page, and the filtered page the selection asks for, are in before the push
        assertTrue(AppHost.waitFor(mApplication, () -> pages.get() >= 2, 20000));

        String title = "Second oven " + System.nanoTime();
        publishAsAdmin("b/m/v1/admin_application_create",
                "{\"t\":\"" + title + "\",\"x\":\"The kitchen needs one.\",\"g\":[\"kitchen\"],\"s\":\"open\"}");

        // it goes in at the top, above the row shown first, so the list is scrolled up to it
        RecyclerView list = activity.findViewById(R.id.rv);
        assertTrue(AppHost.waitFor(mApplication, () -> {
            list.scrollToPosition(0);
            return Screens.visibleTexts(activity).contains(title);
        }, 20000));
    }

    /** A tap on an application opens its own screen. */
    @Test
    public void tappedApplicationIsOpened() {
        ActivityController<ApplicationsActivity> applications = Robolectric.buildActivity(ApplicationsActivity.class).setup();
        RecyclerView list = applications.get().findViewById(R.id.rv);
        assertTrue(AppHost.waitFor(mApplication, () -> list.getChildCount() > 0, 20000));
        String title = list.getChildAt(0).<TextView>findViewById(R.id.item_title_tv).getText().toString();
        list.getChildAt(0).performClick();
        ActivityController<ApplicationActivity> application = Screens.startNext(mApplication, ApplicationActivity.class, applications);
        assertNotNull(application);
        assertTrue(Screens.visibleTexts(application.get()).contains(title));
    }

    /** A tag chosen as filter, and "all" again, lists each application once. */
    @Test
    public void tagFilterListsEachApplicationOnce() {
        TagsManager.getAllTags(null);
        TagsManager.getMyTags(null);
        assertTrue(AppHost.waitFor(mApplication, () -> DbTagsManager.getMyTags(false).size() > 0, 20000));
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        for (int position : new int[]{1, 0}) {
            activity.<Spinner>findViewById(R.id.tags_spinner).setSelection(position);
            assertTrue(AppHost.waitFor(mApplication, () -> list.getAdapter().getItemCount() > 0, 20000));
            // david's applications are all of his one tag, kitchen
            assertFalse(AppHost.waitFor(mApplication, () -> list.getAdapter().getItemCount()
                    > DbApplicationsManager.getApplicationsFromTag("kitchen").size(), 3000));
        }
    }

    /** Selects the state in the application's row, which is on screen, and waits until it is stored. */
    private void selectStateInRow(RecyclerView list, String topic, String stateId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Spinner states = list.getChildAt(i).findViewById(R.id.states_spinner);
            if (topic.equals(states.getTag())) {
                // the row spinner lists the states as the server sent them
                states.setSelection(positionOfState(stateId));
            }
        }
        assertTrue(AppHost.waitFor(mApplication,
                () -> stateId.equals(DbApplicationsManager.getApplicationWithTopic(topic).getState().getId()), 20000));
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
