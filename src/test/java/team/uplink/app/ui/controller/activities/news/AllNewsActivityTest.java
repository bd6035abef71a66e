package team.uplink.app.ui.controller.activities.news;

import static org.junit.Assert.assertNotNull;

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

/**
 * The all-news screen (the overview's tile) as ben, with his seeded "front" news of the server
 * stand-in (bash stubs/start-host.sh) stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AllNewsActivityTest {

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void storedNewsShowAtOnce() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "ben", "ben-pass-2");
        NewsSteps.loadNews(application, "g/n/4");

        AllNewsActivity screen = Robolectric.buildActivity(AllNewsActivity.class).setup().get();

        // stored news do not make the screen ask the server, so their rows are there without a pull
        assertNotNull(NewsSteps.row(screen, R.id.all_news_rv, "Fire drill"));
    }
}
