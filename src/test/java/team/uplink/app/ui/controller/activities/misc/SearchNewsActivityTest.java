package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.ui.controller.activities.news.NewsActivity;

/**
 * The local news search over ben's news of the server stand-in (bash stubs/start-host.sh): the
 * seeded "front" news g/n/1 "New check-in desk", g/n/2 "Late arrivals" (its text tells of key
 * cards) and g/n/4 "Fire drill".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchNewsActivityTest {

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void typedWordListsTheStoredNewsHoldingItAndOpensOne() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "ben", "ben-pass-2");
        NewsSteps.loadNews(application, "g/n/4");
        SearchNewsActivity screen = Robolectric.buildActivity(SearchNewsActivity.class).setup().get();
        SearchView search = screen.findViewById(R.id.messages_search_sv);

        // a word of one item's text, typed in another case
        search.setQuery("KEY", false);
        assertTrue(AppHost.waitFor(application, () -> row(screen, "Late arrivals") != null, 2000));
        assertNull(row(screen, "Fire drill"));
        // a word of a title
        search.setQuery("drill", false);
        assertTrue(AppHost.waitFor(application, () -> row(screen, "Fire drill") != null, 2000));
        assertNull(row(screen, "Late arrivals"));

        row(screen, "Fire drill").performClick();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("g/n/4", opened.getStringExtra("topic"));
    }

    private static View row(SearchNewsActivity screen, String title) {
        return NewsSteps.row(screen, R.id.search_messages_recycler_view, title);
    }
}
