/*
 * Opens a link news item as a test user and checks that the screen shows its title, loads the
 * linked page into its WebView, and hands the same link to a view intent when the share control is
 * clicked.
 */
package team.uplink.app.ui.controller.activities.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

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
import team.uplink.app.testing.Screens;

/**
 * A link news item against the server stand-in (bash stubs/start-host.sh): david holds the tag
 * "kitchen", whose seeded g/n/6 "Supplier portal" links to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebNewsActivityTest {

    /**
     * Both the WebView load and the shared intent's data are compared against this single value.
     */
    private static final String LINK = "https://www.sample-resort.example/suppliers";

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void linkNewsLoadsItsPageAndSharesTheLink() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        NewsSteps.loadNews(application, "g/n/6", PdfNewsActivityTest.AFTER_SEEDED_KITCHEN_NEWS);

        WebNewsActivity screen = Robolectric.buildActivity(WebNewsActivity.class,
                new Intent(application, WebNewsActivity.class).putExtra("topic", "g/n/6")).setup().get();

        assertTrue(Screens.visibleTexts(screen).contains("Supplier portal"));
        WebView page = screen.findViewById(R.id.news_webview);
        // The shadow WebView records the last URL it was asked to load without fetching anything,
        // so the comparison needs no network.
        assertTrue(AppHost.waitFor(application, () -> LINK.equals(shadowOf(page).getLastLoadedUrl()), 5000));

        // getNextStartedActivity then returns the intent this click started, which must be
        // ACTION_VIEW carrying the link as its data.
        screen.findViewById(R.id.share_rl).performClick();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());
    }
}
