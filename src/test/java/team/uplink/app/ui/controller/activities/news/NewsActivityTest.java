/*
 * Opens the single-news screen as a logged-in test user and covers read reporting, fetching an
 * item that is not stored, confirming an item, and attachment downloads that either succeed or
 * fail. setUp logs in before every test. Most tests store the item through NewsSteps.loadNews
 * first, so the screen finds it locally. open() builds the screen from an intent carrying the
 * topic. A confirmation changes lasting state on the test server, so that test withdraws it in a
 * finally block.
 */
package team.uplink.app.ui.controller.activities.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;

/**
 * A news item's screen against the server stand-in (bash stubs/start-host.sh), as ben, who holds
 * the tag "front": g/n/2 "Late arrivals" (plain), g/n/4 "Fire drill" (to confirm, with the
 * attachment fire-drill-plan.pdf the stand-in serves and assembly-points.pdf it does not hold).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private MyApplication mApplication;

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(mApplication, "ben", "ben-pass-2");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /**
     * calling_activity is set to 0 alongside the topic; setup() runs the full lifecycle, so the
     * screen's start-up work has already begun when it is returned.
     */
    private NewsActivity open(String topic) {
        Intent intent = new Intent(mApplication, NewsActivity.class).putExtra("topic", topic).putExtra("calling_activity", 0);
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    @Test
    public void openingAnItemMarksItReadOnTheServer() {
        NewsSteps.loadNews(mApplication, "g/n/2");
        // the stand-in answers the reader its new read count, through the app's own subscriptions
        AtomicInteger readCount = new AtomicInteger(-1);
        // The receiver is registered before the screen opens, so a read-count broadcast caused by
        // the opening cannot be missed; the action name is the company prefix followed by
        // NEWS_READ_INTENT.
        OrderEnabledLocalBroadcastManager.getInstance(mApplication).registerReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("g/n/2".equals(intent.getStringExtra("NEWS_READ_TOPIC"))) {
                    readCount.set(intent.getIntExtra("NEWS_READ_COUNT", -1));
                }
            }
        }, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_READ_INTENT"));

        NewsActivity screen = open("g/n/2");

        assertTrue(Screens.visibleTexts(screen).contains("Late arrivals"));
        // Asks only for a count of at least one, not an exact value; the next line then requires
        // the local database to hold the same count that was broadcast.
        assertTrue(AppHost.waitFor(mApplication, () -> readCount.get() >= 1, 20000));
        assertEquals(readCount.get(), DbManager.getInstance().getNewsWithTopic("g/n/2").getReadCount());
    }

    @Test
    public void anItemNotStoredIsAskedForAndShown() {
        // Nothing is loaded beforehand, so the title and body can only appear once the screen has
        // fetched the item itself.
        NewsActivity screen = open("g/n/2");

        assertTrue(AppHost.waitFor(mApplication, () -> Screens.visibleTexts(screen).contains("Late arrivals"), 20000));
        assertTrue(Screens.visibleTexts(screen).contains(
                "Guests arriving after 22:00 get their key cards at the night desk."));
    }

    @Test
    public void confirmingShowsTheToast() {
        NewsSteps.loadNews(mApplication, "g/n/4");
        NewsActivity screen = open("g/n/4");
        try {
            // findViewWithTag compares with equals, so this finds the child tagged with the
            // Integer 1, not a String tag.
            screen.findViewById(R.id.news_item_skittles_view).findViewWithTag(1).performClick();
            // The click opens a dialog, and its positive button sends the confirmation.
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();

            String confirmed = mApplication.getString(R.string.news_successfully_confirmed);
            assertTrue(AppHost.waitFor(mApplication, () -> confirmed.equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertTrue(DbManager.getInstance().getNewsWithTopic("g/n/4").isConfirmed());
        } finally {
            // the confirmation is the stand-in's lasting state: taken back for the next run
            NewsManager.sendNewsConfirm(null, "g/n/4", false);
            assertTrue(AppHost.waitFor(mApplication, () -> !DbManager.getInstance().getNewsWithTopic("g/n/4").isConfirmed(), 20000));
        }
    }

    @Test
    public void attachmentDownloadsOverHttpsAndOpens() throws Exception {
        NewsSteps.loadNews(mApplication, "g/n/4");
        NewsActivity screen = open("g/n/4");

        NewsSteps.row(screen, R.id.attachments_rv, "fire-drill-plan.pdf").performClick();
        // a chat image's download ends while this one runs
        MessageBroadcaster.broadcastFileStored("pool.png", "g/u/1");

        // getNextStartedActivity consumes the intent, so the one-element array keeps what the
        // lambda found for the assertions that follow.
        Intent[] opened = new Intent[1];
        assertTrue(AppHost.waitFor(mApplication, () -> (opened[0] = shadowOf(mApplication).getNextStartedActivity()) != null, 20000));
        assertEquals(PdfActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("fire-drill-plan.pdf", opened[0].getStringExtra("id"));
        // The downloaded bytes are read from the app's file storage path and must start with the
        // PDF header.
        byte[] stored = Files.readAllBytes(new File(MediaUtils.Storage.getStoragePath(MediaType.FILE, "fire-drill-plan.pdf")).toPath());
        assertTrue(new String(stored, StandardCharsets.UTF_8).startsWith("%PDF-1.4"));
        assertEquals(View.GONE, screen.findViewById(R.id.attachment_pb).getVisibility());
    }

    @Test
    public void failedDownloadReachesTheErrorHandler() {
        NewsSteps.loadNews(mApplication, "g/n/4");
        NewsActivity screen = open("g/n/4");

        // This attachment is not held on the server, so the download fails; the progress bar must
        // show straight after the click.
        NewsSteps.row(screen, R.id.attachments_rv, "assembly-points.pdf").performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.attachment_pb).getVisibility());

        String error = mApplication.getString(R.string.error_unknown);
        // The failure must surface as the unknown-error toast, with the progress bar hidden and no
        // screen started.
        assertTrue(AppHost.waitFor(mApplication, () -> error.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(View.GONE, screen.findViewById(R.id.attachment_pb).getVisibility());
        assertEquals(null, shadowOf(mApplication).getNextStartedActivity());
    }
}
