/*
 * Exercises the news list tab of the main screen after logging in, with a fresh main activity
 * built in setUp and the host shut down in tearDown. refresh() fires the swipe-to-refresh listener
 * directly and waits for a known row, so each test starts from the server's news. row() looks up a
 * row by title in the news RecyclerView and returns null when none matches. One test checks which
 * seeded items appear and how a time is shown. The other likes an item on its detail screen, hands
 * that screen's result back to the main activity, checks that the count shown rose by one, and
 * then takes the like back.
 */
package team.uplink.app.ui.controller.fragments.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;

/**
 * The news tab of the main screen against the server stand-in (bash stubs/start-host.sh): ben
 * holds the tag "front", whose seeded news are g/n/1, g/n/2 and g/n/4; g/n/3 is of "spa".
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {

    private MyApplication mApplication;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(mApplication, "ben", "ben-pass-2");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private View row(String title) {
        return NewsSteps.row(mMain.get(), R.id.news_recycler_view, title);
    }

    private void refresh() {
        SwipeRefreshLayout refresh = mMain.get().findViewById(R.id.frag_news_srl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A known title is awaited as the sign that the refreshed list has been bound.
        assertTrue(AppHost.waitFor(mApplication, () -> row("Fire drill") != null, 20000));
    }

    @Test
    public void seededNewsShowAfterRefresh() {
        refresh();

        assertNotNull(row("New check-in desk"));
        // An item of a tag the user does not hold must be absent, so row() returns null for it.
        assertNull(row("Sauna maintenance"));
        // news times are seconds: 1736330400 is 8 January 2025
        assertTrue(Screens.visibleTexts(row("Late arrivals")).contains("Jan 8, 2025"));
    }

    @Test
    public void likeInTheNewsScreenChangesTheCountShown() {
        refresh();
        // The count shown before the like is parsed as an integer so that the check below can
        // expect exactly one more.
        int likes = Integer.parseInt(((TextView) row("New check-in desk").findViewById(R.id.news_item_likes)).getText().toString());
        row("New check-in desk").performClick();
        ActivityController<NewsActivity> news = Screens.startNext(mApplication, NewsActivity.class, mMain);
        try {
            // The like control is the child tagged 0 inside the item's skittles view; the local
            // record is then polled until it holds the like.
            news.get().findViewById(R.id.news_item_skittles_view).findViewWithTag(0).performClick();
            assertTrue(AppHost.waitFor(mApplication, () -> DbManager.getInstance().getNewsWithTopic("g/n/1").isLike(), 20000));

            news.get().onBackPressed();
            // The detail screen's result is delivered to the main activity by hand as the answer
            // to a NewsActivity launch, and restart plus resume let the list show the new count.
            Intent result = shadowOf(news.get()).getResultIntent();
            shadowOf(mMain.get()).receiveResult(new Intent(mApplication, NewsActivity.class), Activity.RESULT_OK, result);
            mMain.restart().resume();

            assertTrue(AppHost.waitFor(mApplication, () -> String.valueOf(likes + 1).equals(
                    ((TextView) row("New check-in desk").findViewById(R.id.news_item_likes)).getText().toString()), 20000));
        } finally {
            // the like is the stand-in's lasting state: taken back for the next run
            NewsManager.sendNewsLike(null, "g/n/1", false);
            // Polled until the like is gone, so the test does not end before the take-back has
            // been processed.
            assertTrue(AppHost.waitFor(mApplication, () -> !DbManager.getInstance().getNewsWithTopic("g/n/1").isLike(), 20000));
        }
    }
}
