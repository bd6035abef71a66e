/*
 * Exercises the peer group admin screens against the broker. Each test connects the group's admin
 * through StaffSteps.connect, asks GroupsManager for the groups, and waits until DbManager holds
 * the group with at least three entries before building PeerGroupsActivity. Member devices are
 * StaffSteps.listen clients, whose queues collect what arrives on their member topics. setUp
 * installs AppHost on the Robolectric application before each test, and tearDown shuts it down
 * after.
 */
package team.uplink.app.ui.controller.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.StaffSteps;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingOverviewActivity;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;

/**
 * A peer group's administrator (carla, of g/p/1) and its members against the broker and the
 * server stand-in; the members' devices are plain MQTT clients on their member topics.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerGroupsActivityTest {

    /**
     * The Robolectric application, set fresh in setUp for each test.
     */
    private MyApplication mApp;

    @Before
    public void setUp() {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApp);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** A broadcast to the chosen member reaches that member on the member topic, and no other member. */
    @Test
    public void broadcastReachesTheChosenMembers() throws Exception {
        StaffSteps.connect(mApp, "carla", "carla-pass-3");
        GroupsManager.getMyGroups(null);
        GroupsManager.getMyAdminPeerGroups(null);
        // Both the admin group record and its entries arrive asynchronously, so the screen is
        // built only once both are stored.
        assertTrue(AppHost.waitFor(mApp, () -> DbManager.getInstance().getAdminPeerGroup("g/p/1") != null
                && DbManager.getInstance().getPeerGroupEntries("g/p/1").size() >= 3, 20000));
        // One queue per member, so each member's deliveries can be checked apart.
        BlockingQueue<String> toBen = StaffSteps.queue();
        BlockingQueue<String> toDavid = StaffSteps.queue();
        MqttClient ben = StaffSteps.listen("ben", "ben-pass-2", "g/p/1/ben", toBen);
        MqttClient david = StaffSteps.listen("david", "david-pass-4", "g/p/1/david", toDavid);
        // The finally block disconnects both listeners even when an assert fails, so they do not
        // linger into later tests.
        try {
            ActivityController<PeerGroupsActivity> group = Robolectric.buildActivity(PeerGroupsActivity.class,
                    new Intent(mApp, PeerGroupsActivity.class).putExtra("topic", "g/p/1")).setup();
            assertTrue(Screens.visibleTexts(group.get()).toString(), Screens.visibleTexts(group.get()).contains("Ben Krause"));
            // The new-broadcast menu item opens the member selection screen, which startNext then
            // builds.
            shadowOf(group.get()).clickMenuItem(R.id.action_new_broadcast);
            ActivityController<MultiSelectUsersActivty> select = Screens.startNext(mApp, MultiSelectUsersActivty.class, group);
            assertNotNull(select);

            RecyclerView members = select.get().findViewById(R.id.multi_select_users_rv);
            // The row is found by its title among the laid-out children and tapped with real touch
            // events.
            tap(members, row(members, "Ben Krause"));
            String text = "Spa closes early today " + System.currentTimeMillis();
            ((EditText) select.get().findViewById(R.id.multi_select_users_message_et)).setText(text);
            select.get().findViewById(R.id.multi_select_users_send).performClick();

            // textOf also checks that the message came from the admin.
            assertTrue(AppHost.waitFor(mApp, () -> !toBen.isEmpty(), 20000));
            assertEquals(text, textOf(toBen.poll()));
            // The other member gets up to a second; waitFor's result is ignored, and the null poll
            // below is the actual check.
            AppHost.waitFor(mApp, () -> !toDavid.isEmpty(), 1000);
            assertNull(toDavid.poll());
            // After sending, the selection screen starts the group screen again, and the sent text
            // should show there.
            ActivityController<PeerGroupsActivity> back = Screens.startNext(mApp, PeerGroupsActivity.class, select);
            assertNotNull(back);
            assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(back.get()).contains(text), 5000));
        } finally {
            ben.disconnect();
            david.disconnect();
        }
    }

    /** The overview lists what a member wrote on the member's topic before the admin's app was there. */
    @Test
    public void overviewListsTheMembersMessages() throws Exception {
        BlockingQueue<String> toBen = StaffSteps.queue();
        MqttClient ben = StaffSteps.listen("ben", "ben-pass-2", "g/p/1/ben", toBen);
        String text = "Is the sauna open on Sunday? " + System.currentTimeMillis();
        // The member's listener is subscribed to its own topic, so its queue receiving the message
        // confirms the broker took it before the disconnect.
        ben.publish("g/p/1/ben", ("{\"mt\":\"TEXT\",\"t\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8), 1, false);
        assertNotNull(toBen.poll(20, TimeUnit.SECONDS));
        ben.disconnect();

        StaffSteps.connect(mApp, "carla", "carla-pass-3");
        GroupsManager.getMyGroups(null);
        GroupsManager.getMyAdminPeerGroups(null);
        // Only the entries are awaited here, not the admin group record as in the first test.
        assertTrue(AppHost.waitFor(mApp, () -> DbManager.getInstance().getPeerGroupEntries("g/p/1").size() >= 3, 20000));
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PeerGroupsActivity> group = Robolectric.buildActivity(PeerGroupsActivity.class,
                new Intent(mApp, PeerGroupsActivity.class).putExtra("topic", "g/p/1")).setup();
        // The "Overview" row is found by its title like a member row and opens the messaging
        // overview.
        row(group.get().findViewById(R.id.peer_groups_overview_recycler_view), "Overview").performClick();
        ActivityController<PeerGroupMessagingOverviewActivity> overview = Screens.startNext(mApp,
                PeerGroupMessagingOverviewActivity.class, group);
        assertNotNull(overview);
        assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(overview.get()).toString().contains(text), 20000));
    }

    /**
     * The envelope holds the sender in "u" and the inner message in "m", whose "t" is the text. A
     * null envelope fails with "nothing received".
     */
    private static String textOf(String envelope) {
        assertNotNull("nothing received", envelope);
        JsonObject m = JsonParser.parseString(envelope).getAsJsonObject().getAsJsonObject("m");
        assertEquals("carla", JsonParser.parseString(envelope).getAsJsonObject().get("u").getAsString());
        return m.get("t").getAsString();
    }

    /**
     * Only laid-out children are searched, so a row scrolled off screen is not found and fails the
     * test.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.group_item_title_tv);
            if (title != null && name.equals(title.getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A tap as a finger makes it: down and up over the row. */
    private static void tap(RecyclerView list, View row) {
        // The row's centre, in the list's coordinates, since getLeft and getTop are relative to
        // the parent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event shares the down time and comes 50 ms later at the same point, which
        // completes a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
