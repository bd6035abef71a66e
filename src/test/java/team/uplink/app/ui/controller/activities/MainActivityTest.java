/*
 * Drives the app's main screen through a real login, then checks what the screen shows and where
 * its taps lead. Each test starts from logIn. logIn first clears static singletons left by an
 * earlier test's application. It then starts MainActivity, follows it to the login screen, fills
 * in and submits the form, and waits for the next main screen to start. Tests reach the tabs'
 * fragments through the support fragment manager. They read list rows only after laying each list
 * out on a tall area, so that every row is bound. Activities started by taps and menu actions are
 * read from the application shadow's queue, which is cleared before each action.
 */
package team.uplink.app.ui.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DatabaseHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.SelectCreateGroupActivty;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.misc.SearchNewsActivity;
import team.uplink.app.ui.controller.activities.misc.SearchOpinionsActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;
import team.uplink.app.ui.controller.activities.news.AllNewsActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;
import team.uplink.app.ui.controller.fragments.group.GroupsFragment;
import team.uplink.app.ui.controller.fragments.misc.OverviewFragment;
import team.uplink.app.ui.controller.fragments.news.NewsListFragment;

/**
 * The main screen after ben logs in through the login form, against the broker and the server
 * stand-in (bash stubs/start-host.sh): its tabs, the chats list, its badge and search, and the
 * overview's tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set in logIn before anything else runs, so helpers and waits always have it.
     */
    private MyApplication mApplication;
    /**
     * Controller of the main screen that logIn waited for; tearDown pauses, stops and destroys it.
     */
    private ActivityController<MainActivity> mMainScreen;
    /**
     * The activity behind mMainScreen; menu, tab and fragment lookups all go through it.
     */
    private MainActivity mMain;

    @Before
    public void logIn() throws Exception {
        // Robolectric keeps static fields between tests: drop the singletons of an earlier app.
        clearStatic(MyUserManager.class, "sInstance");
        clearStatic(NotificationsManager.class, "sNotificationsManager");
        clearStatic(DbManager.class, "mDbManager");
        clearStatic(DatabaseHelper.class, "mDbHelper");
        // The broadcast manager is dropped too, so receivers registered on an earlier test's
        // instance are not carried into this one.
        clearStatic(OrderEnabledLocalBroadcastManager.class, "sInstance");
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHost.install(mApplication);
        mApplication.onMoveToForeground();

        // With no user logged in, the first main screen is expected to ask for the login screen.
        // If it does not, startNext returns null and the next line throws NullPointerException.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> loginScreen = Screens.startNext(mApplication, LoginActivity.class, start);
        LoginActivity login = loginScreen.get();
        ((EditText) login.findViewById(R.id.input_userid_et)).setText("ben");
        ((EditText) login.findViewById(R.id.input_password_et)).setText("ben-pass-2");
        ((CheckBox) login.findViewById(R.id.tac_checkbox)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.custom_checkbox)).setChecked(true);
        // The login runs in the background, so the next main screen appears only later.
        login.findViewById(R.id.login_ok_btn).performClick();

        List<ActivityController<MainActivity>> main = new ArrayList<>();
        // A lambda cannot assign a local variable, so the list captures the controller that
        // startNext returns. main.add always returns true, so the condition holds as soon as a
        // MainActivity was started. Passing loginScreen pauses and stops the login screen, and
        // destroys it once it has finished itself.
        assertTrue(AppHost.waitFor(mApplication, () -> {
            ActivityController<MainActivity> next = Screens.startNext(mApplication, MainActivity.class, loginScreen);
            return next != null && main.add(next);
        }, 30000));
        // The assertion above guarantees one element here.
        mMainScreen = main.get(0);
        mMain = mMainScreen.get();
    }

    /**
     * setAccessible lets private fields be set. set(null, null) works only on static fields; a
     * renamed field throws NoSuchFieldException and fails the setup before login.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        // Null when logIn failed before a main screen was found; the host and the database are
        // still closed below.
        if (mMainScreen != null) {
            mMainScreen.pause().stop().destroy();
        }
        AppHost.shutdown();
        // The next logIn drops the DatabaseHelper singleton without closing it, so the connection
        // is closed here.
        DatabaseHelper.getInstance().close();
    }

    @Test
    public void loginShowsTheSeededGroupsAndNews() {
        // selectTab waits a moment after the tap so the fragment can come up before the list is
        // read.
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        RecyclerView groups = list(GroupsFragment.class, R.id.groups_recycler_view);
        // Waits until all four chats are bound. The check tolerates other chats in the list and
        // any order.
        assertTrue(AppHost.waitFor(mApplication, () -> titles(groups, R.id.group_title_tv)
                .containsAll(List.of("Anna Berger", "Late shift", "Front desk", "Ask the spa team")), 20000));
        // tag groups of tags ben does not hold are no chats of his
        assertFalse(titles(groups, R.id.group_title_tv).contains("Kitchen"));

        selectTab(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
        RecyclerView news = list(NewsListFragment.class, R.id.news_recycler_view);
        assertTrue(AppHost.waitFor(mApplication, () -> titles(news, R.id.news_item_title_tv)
                .containsAll(List.of("Late arrivals", "New check-in desk")), 20000));
        // A negative check, read only after the positive wait above has passed, so the list was
        // already loaded.
        assertFalse(titles(news, R.id.news_item_title_tv).contains("Sauna maintenance"));
    }

    @Test
    public void messageOfAnotherUserRaisesTheBadgeAndUpdatesItsGroup() throws Exception {
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        RecyclerView groups = list(GroupsFragment.class, R.id.groups_recycler_view);
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Front desk") != null, 20000));
        // Counts are read before publishing, so the checks below compare with them instead of
        // assuming zero.
        int unreadBefore = NotificationsManager.getInstance().getGroupNotificationCount("g/t/front");
        int badgeBefore = NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.GROUPS_INDEX);

        // anna holds the front desk tag, so she writes in its tag group
        String text = "Who takes the night desk on Friday? " + System.nanoTime();
        // The text ends in nanoTime, so the wait below cannot match a message from an earlier run.
        publishAs("anna", "anna-pass-1", "g/t/front", text);

        // row is checked for null first, so text is never called on a missing row while the list
        // is still loading.
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Front desk") != null
                && text(row(groups, "Front desk"), R.id.group_last_message_tv).endsWith(text), 20000));
        assertEquals("Anna Berger: " + text, text(row(groups, "Front desk"), R.id.group_last_message_tv));
        // The unread counter shows exactly one more than before: for example 2 becomes "3".
        assertEquals(String.valueOf(unreadBefore + 1), text(row(groups, "Front desk"), R.id.group_unread_tv));
        // The stored badge string must match what the tab shows.
        assertTrue(NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.GROUPS_INDEX) > badgeBefore);
        assertEquals(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX),
                badge(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX));

        // ben's own message from another device moves the row but clears its count
        String own = "I can take it " + System.nanoTime();
        publishAs("ben", "ben-pass-2", "g/t/front", own);
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Front desk") != null
                && text(row(groups, "Front desk"), R.id.group_last_message_tv).endsWith(own), 20000));
        // After ben's own message the counter view is gone entirely, not just showing "0".
        assertEquals(View.GONE, row(groups, "Front desk").findViewById(R.id.group_unread_tv).getVisibility());

        // "mark all as read", confirmed, clears every chat's count
        publishAs("anna", "anna-pass-1", "g/t/front", text + " again");
        // A fresh message from anna makes the counter visible again, so there is a count for "mark
        // all as read" to clear.
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Front desk") != null
                && row(groups, "Front desk").findViewById(R.id.group_unread_tv).getVisibility() == View.VISIBLE, 20000));
        menu().performIdentifierAction(R.id.action_mark_as_read, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits on the counter view only; the stored count is checked right after.
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Front desk").findViewById(R.id.group_unread_tv).getVisibility() == View.GONE, 5000));
        assertEquals(0, NotificationsManager.getInstance().getGroupNotificationCount("g/t/front"));
        // the badge shows the stored counts too
        assertEquals(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX),
                badge(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX));
    }

    @Test
    public void tappingAChatOpensTheScreenOfItsType() {
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        RecyclerView groups = list(GroupsFragment.class, R.id.groups_recycler_view);
        // Only the spa team's row is awaited. A missing row among the three looked up below is
        // null, and startedBy then throws NullPointerException.
        assertTrue(AppHost.waitFor(mApplication, () -> row(groups, "Ask the spa team") != null, 20000));

        assertEquals(OneOnOneMessagingActivity.class.getName(), startedBy(row(groups, "Anna Berger")).getComponent().getClassName());
        assertEquals(UserGroupMessagingActivity.class.getName(), startedBy(row(groups, "Late shift")).getComponent().getClassName());
        assertEquals(TagGroupMessagingActivity.class.getName(), startedBy(row(groups, "Front desk")).getComponent().getClassName());
        // ben is no admin of the peer group: his row is his own chat with its admins
        Intent peer = startedBy(row(groups, "Ask the spa team"));
        assertEquals(PeerGroupMessagingActivity.class.getName(), peer.getComponent().getClassName());
        assertEquals("g/p/1/ben", peer.getStringExtra("topic"));
    }

    @Test
    public void menuOffersTheActionsOfTheShownTab() {
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        assertFalse(menu().findItem(R.id.action_search).isVisible());
        assertTrue(menu().findItem(R.id.action_new_group).isVisible());
        // startedByMenu clears the started-activity queue first, so the intent read belongs to
        // this action.
        assertEquals(SelectCreateGroupActivty.class.getName(), startedByMenu(R.id.action_new_group));

        selectTab(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
        assertTrue(menu().findItem(R.id.action_search).isVisible());
        assertFalse(menu().findItem(R.id.action_group_search).isVisible());
        assertFalse(menu().findItem(R.id.action_mark_as_read).isVisible());
        assertEquals(SearchNewsActivity.class.getName(), startedByMenu(R.id.action_search));

        selectTab(MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
        // The opinions tab reuses the same search action id, so the same item must lead to a
        // different screen.
        assertEquals(SearchOpinionsActivity.class.getName(), startedByMenu(R.id.action_search));
    }

    @Test
    public void groupSearchFiltersTheChatsList() {
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        RecyclerView groups = list(GroupsFragment.class, R.id.groups_recycler_view);
        // At least four rows must be bound before the unfiltered count is stored for the final
        // comparison.
        assertTrue(AppHost.waitFor(mApplication, () -> titles(groups, R.id.group_title_tv).size() >= 4, 20000));
        int all = titles(groups, R.id.group_title_tv).size();

        MenuItem search = menu().findItem(R.id.action_group_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        // The same SearchView instance is used for the rest of the test, including after the tab
        // switch.
        SearchView field = (SearchView) search.getActionView();

        // Rows are read straight after setQuery with no wait, so filtering must take effect at
        // once. "LATE" also shows that case is ignored.
        field.setQuery("LATE", false);
        assertEquals(List.of("Late shift"), titles(groups, R.id.group_title_tv));
        // a one-on-one chat is found by the other member's name
        field.setQuery("berger", true);
        assertEquals(List.of("Anna Berger"), titles(groups, R.id.group_title_tv));
        field.setQuery("no such chat", false);
        assertTrue(titles(groups, R.id.group_title_tv).isEmpty());
        // With no match the list is empty and the fragment's empty view is shown.
        assertEquals(View.VISIBLE, fragment(GroupsFragment.class).getView().findViewById(R.id.empty).getVisibility());

        // the filter stays while another tab is shown and is put back into the field on return
        selectTab(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
        selectTab(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
        // The query is read from the field held earlier, which shows the same view gets the old
        // filter back.
        assertEquals("no such chat", field.getQuery().toString());
        field.setQuery("", false);
        // Clearing the query must bring back exactly the row count recorded before filtering.
        assertEquals(all, titles(groups, R.id.group_title_tv).size());
    }

    @Test
    public void overviewTilesOpenTheirScreens() {
        // The overview fragment is looked up without selecting a tab, so it must already be
        // present after login.
        View overview = fragment(OverviewFragment.class).getView();
        assertEquals("Ben Krause", ((TextView) overview.findViewById(R.id.overview_user_name_tv)).getText().toString());
        // the company's links, stored at login; the overview draws them again when the user config it asks for on resume is answered
        ViewGroup links = overview.findViewById(R.id.overview_links_layout);
        // The links layout fills only after the user config is answered, hence the wait.
        assertTrue(AppHost.waitFor(mApplication, () -> links.getChildCount() > 0, 20000));
        // by title: the fire drill news, and the reception's phone
        assertEquals(List.of("Fire drill", "Reception"), Screens.visibleTexts(links));
        // switched off for this company
        assertEquals(View.GONE, overview.findViewById(R.id.overview_pinboards_tile).getVisibility());
        // A tile switched off for the company is GONE, not just INVISIBLE.
        assertEquals(View.GONE, overview.findViewById(R.id.overview_applications_tile).getVisibility());

        assertEquals(SettingsActivity.class.getName(), startedBy(overview, R.id.overview_settings_tile));
        assertEquals(UsersActivity.class.getName(), startedBy(overview, R.id.overview_users_tile));
        assertEquals(AllNewsActivity.class.getName(), startedBy(overview, R.id.overview_all_news_tile));
    }

    /**
     * Returns the class name of the activity that a tap on the tile starts.
     */
    private String startedBy(View overview, int tileId) {
        return startedBy(overview.findViewById(tileId)).getComponent().getClassName();
    }

    /**
     * Fails if the menu action started no activity; otherwise returns the started activity's class
     * name.
     */
    private String startedByMenu(int itemId) {
        shadowOf(mApplication).clearNextStartedActivities();
        menu().performIdentifierAction(itemId, 0);
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent().getClassName();
    }

    /**
     * Fails if the click started nothing. Only the first queued intent is returned.
     */
    private Intent startedBy(View view) {
        shadowOf(mApplication).clearNextStartedActivities();
        view.performClick();
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * The menu is read from the toolbar on each call, so items shown or hidden after a tab change
     * are seen.
     */
    private Menu menu() {
        return ((Toolbar) mMain.findViewById(R.id.main_toolbar)).getMenu();
    }

    /** Publishes a chat message as a client of the user, as the app sends one (TLS aside). */
    private static void publishAs(String userId, String password, String topic, String text) throws Exception {
        // The client id holds the user and nanoTime, so each call gets a connection of its own and
        // never replaces the app's own session.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "maintest" + userId + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userId);
        options.setPassword(password.toCharArray());
        client.connect(options);
        TextMessage message = new TextMessage(null, null, userId, null, topic, 0, text, MessageStatus.PENDING, 0, null, null);
        message.setSenderId("local" + System.nanoTime());
        // QoS 2 delivers the message exactly once, so a single push raises the unread count by
        // exactly one.
        client.publish(topic, MessagePayloadCreator.getBytesWithExcludes(message), 2, false);
        client.disconnect();
        client.close();
    }

    /** Taps a tab of the bottom bar. */
    private void selectTab(int position) {
        ((ViewGroup) mMain.findViewById(R.id.bottom_navigation)).getChildAt(position).performClick();
        // The condition never holds, so the call lasts the full 200 ms and its false result is
        // ignored.
        AppHost.waitFor(mApplication, () -> false, 200);
    }

    private String badge(int position) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) mMain.findViewById(R.id.bottom_navigation)).getChildAt(position);
        // The badge is taken as the tab's first child. A hidden badge reads as the empty string.
        TextView badge = (TextView) tab.getChildAt(0);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Returns the first attached fragment of the type and throws AssertionError when none is
     * attached, so a wrong tab fails clearly.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The fragment's view must exist, so this is called only after its tab has been shown.
     */
    private RecyclerView list(Class<? extends Fragment> type, int id) {
        return fragment(type).getView().findViewById(id);
    }

    /** Lays the list out on a tall area so every row is bound, and returns the rows' texts of a view id. */
    private static List<String> titles(RecyclerView list, int titleId) {
        // Exact specs of 1080 by 20000 pixels force a full layout, so every row the adapter has
        // becomes a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles come in child order, so index i here is child i; row relies on this.
            titles.add(text(list.getChildAt(i), titleId));
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        // With two rows of the same title, the first one is returned.
        int i = titles(list, R.id.group_title_tv).indexOf(title);
        return i < 0 ? null : list.getChildAt(i);
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id belongs to something other than a TextView, and
        // NullPointerException if the row lacks the id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
