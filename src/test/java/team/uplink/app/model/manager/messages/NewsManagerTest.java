/*
 * Checks that server news reaches the app's database and screens. Two tests pass a hand-built
 * server reply to NewsManager.handleGetNews and read the result back through DbManager. A third
 * logs in, loads the news tab, sends the app to the background and publishes an item. It then
 * expects a notification, a badge on the tab and the item in the list. setUp clears singletons
 * before each test, and tearDown ends the activity and the service host after it.
 */
package team.uplink.app.model.manager.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * A news list as the server sends it, read by NewsManager into the app's database, and a news item
 * an admin publishes through the server stand-in (bash stubs/start-host.sh), pushed to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    /**
     * Stays null in the tests that only parse a reply, so tearDown skips the activity teardown for
     * them.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        // this test's own database, not the one an earlier test's DbManager holds (seeded news among it)
        AppHost.resetSingletons();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            // Steps the activity through its lifecycle in order, so its views and observers close
            // before the host goes away.
            mMain.pause().stop().destroy();
        }
        // Destroys the MqttService and waits for its queued work, so no late reply lands in the
        // next test.
        AppHost.shutdown();
    }

    /**
     * Wraps a message in the outer envelope, with the message under "m"; the payload is pasted in
     * unescaped, so it must itself be valid JSON.
     */
    private static String envelope(String payload) {
        return "{\"t\":1,\"c\":\"server\",\"u\":\"server\",\"b\":\"server\",\"i\":\"1\",\"m\":" + payload + "}";
    }

    @Test
    public void serverNewsListIsStoredAsNews() {
        // One item with topic g/n/7; each field is read back below, for example "y" 1700000000 as
        // the timestamp and "r" 4 as the read count.
        NewsManager.handleGetNews(envelope("{\"mt\":\"GET_NEWS\",\"sc\":0,\"ri\":-1,\"n\":[{"
                + "\"p\":\"g/n/7\",\"t\":\"Pool closed\",\"x\":\"On Monday\",\"y\":1700000000,"
                + "\"s\":\"anna\",\"d\":\"Anna A.\",\"g\":[],\"ty\":\"NEWS_TEXT\",\"r\":4,\"l\":2,\"c\":1,"
                + "\"u\":false,\"b\":true,\"o\":\"CONFIRM\"}]}"));

        News news = DbManager.getInstance().getNewsWithTopic("g/n/7");
        assertEquals("Pool closed", news.getTitle());
        assertEquals("On Monday", news.getText());
        assertEquals(MessageType.NEWS_TEXT, news.getType());
        // The cast picks the assertEquals(long, long) overload rather than comparing boxed
        // objects.
        assertEquals(1700000000L, (long) news.getTimestamp());
        assertEquals("anna", news.getCreator());
        assertEquals(4, news.getReadCount());
        assertEquals(2, news.getLikesCount());
        assertEquals(1, news.getCommentsCount());
        assertTrue(news.isBoardActive());
        assertEquals(NewsConfirmationType.CONFIRM, news.getConfirmationType());
        // The item asks for confirmation, yet it is stored as not yet confirmed.
        assertFalse(news.isConfirmed());
    }

    @Test
    public void refusedNewsListStoresNothing() {
        // Same shape as above but with "sc" 1; the test expects the list to be ignored.
        NewsManager.handleGetNews(envelope("{\"mt\":\"GET_NEWS\",\"sc\":1,\"ri\":-1,\"n\":[{\"p\":\"g/n/8\",\"t\":\"x\"}]}"));

        assertNull(DbManager.getInstance().getNewsWithTopic("g/n/8"));
    }

    /**
     * A news item pushed while the user has left the app is stored and notified; back on the main
     * screen the news tab counts it and lists it.
     */
    @Test
    public void publishedNewsIsStoredNotifiedAndListed() throws Exception {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        // Sets the user the app logs in as, before the main screen is built.
        NewsSteps.login(application, "david", "david-pass-4");
        // the user has chosen notifications of all news (the item is published without the push flag "u")
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString(
                application.getString(R.string.pref_notifications_news), application.getString(R.string.all)).commit();
        // setup() runs create, start and resume, which starts the news tab loading its list.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // the news tab has loaded its list before the user leaves
        RecyclerView list = mMain.get().findViewById(R.id.news_recycler_view);
        SwipeRefreshLayout refresh = mMain.get().findViewById(R.id.frag_news_srl);
        // Waits until both the list has items and the refresh spinner has stopped, so the later
        // badge count covers only the pushed item.
        assertTrue(AppHost.waitFor(application, () -> list.getAdapter().getItemCount() > 0 && !refresh.isRefreshing(), 20000));
        mMain.pause().stop();
        // Pausing the activity is not enough by itself; the application is told separately that it
        // went to the background.
        application.onMoveToBackground();

        News news = NewsSteps.publishNews(application, "kitchen", "NEWS_TEXT", "Kitchen closes early", "At 20:00 today.");

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor pumps started service intents and the main looper until the notification appears
        // or 20 s pass.
        assertTrue(AppHost.waitFor(application, () -> shadowOf(manager).getNotification(NotificationReceiver.NEWS_ID) != null, 20000));
        Notification notification = shadowOf(manager).getNotification(NotificationReceiver.NEWS_ID);
        assertEquals(news.getTitle(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        application.onMoveToForeground();
        mMain.restart().resume();
        // Picks the news tab's view in the bottom navigation by the fragment index MainActivity
        // uses.
        ViewGroup tab = (ViewGroup) ((ViewGroup) mMain.get().findViewById(R.id.bottom_navigation)).getChildAt(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
        TextView badge = (TextView) tab.getChildAt(0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // "1" counts only the item pushed while the user was away.
        assertEquals("1", badge.getText().toString());
        tab.performClick();
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains(news.getTitle()), 20000));
        // Opening the tab and listing the item clears the badge.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
