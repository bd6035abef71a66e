/*
 * Covers the polls tab of the main screen: the seeded polls of the user's tags, a badge raised by
 * a newly published poll, voting straight from the list with and without network, and a vote sent
 * on a board that is left before the answer arrives. Each test logs in and builds its own
 * MainActivity, kept in mMain so tearDown can destroy it before shutting the host down.
 * pager_position 1 opens the main screen on the polls tab. optionView() finds a clickable view
 * whose whole text equals an option label, and the tests poll visible texts because list contents
 * arrive asynchronously.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.OpinionSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;

/**
 * The polls tab of the main screen with the server stand-in's seeded polls.
 */
@RunWith(RobolectricTestRunner.class)
public class OpinionsFragmentTest {

    /**
     * Assigned in each test and null if a test fails before building the screen, which tearDown
     * checks.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        AppHost.shutdown();
    }

    @Test
    public void seededPollsOfTheUsersTagsAreListed() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "ben", "ben-pass-2");

        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)
                .putExtra("pager_position", 1)).setup();

        // The list fills only after the server answers, so one poll title is awaited before all
        // texts are read once.
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains("Which shift model do you prefer?"), 20000));
        List<String> texts = Screens.visibleTexts(mMain.get());
        assertTrue(texts.toString(), texts.contains("Two shifts") && texts.contains("Three shifts"));
        // a poll of a tag ben does not hold (kitchen) is not his
        assertTrue(texts.toString(), !texts.contains("Staff meal on Fridays?"));
    }

    /** A poll pushed while the overview shows raises the polls tab's badge; the tab then lists it. */
    @Test
    public void pushedPollRaisesTheBadgeAndIsListed() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();

        BaseOpinion poll = OpinionSteps.publishPoll(application, "kitchen", "MULTI", "Which day for the team dinner?", "Monday", "Tuesday");

        // The polls tab is taken from the bottom navigation's children by MainActivity's index
        // constant, and its first child is read as the badge.
        ViewGroup tab = (ViewGroup) ((ViewGroup) mMain.get().findViewById(R.id.bottom_navigation)).getChildAt(MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
        TextView badge = (TextView) tab.getChildAt(0);
        // One poll published while the screen shows gives a visible badge reading "1".
        assertTrue(AppHost.waitFor(application, () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()), 20000));
        tab.performClick();
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains(poll.getTitle()), 20000));
        // Opening the tab hides the badge again.
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** A tap on an option of the list votes; the list then shows the server's counts. Offline the tap stays a button. */
    @Test
    public void voteFromTheListShowsTheCounts() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        BaseOpinion poll = OpinionSteps.publishPoll(application, "kitchen", "MULTI", "Which room for the training?", "Hall", "Library");
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)
                .putExtra("pager_position", 1)).setup();
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains(poll.getTitle()), 20000));

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        optionView("Hall").performClick();
        // A fixed 300 ms pause, since nothing should change and there is no condition to poll for;
        // the option still showing its bare label means no vote was taken.
        AppHost.waitFor(application, () -> false, 300);
        assertTrue(Screens.visibleTexts(mMain.get()).contains("Hall"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        optionView("Hall").performClick();
        // Once voted, the chosen option reads with a check mark and its count in brackets, and the
        // other option shows (0).
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains("\u2713 Hall (1)"), 20000));
        assertTrue(Screens.visibleTexts(mMain.get()).contains("Library (0)"));
    }

    /** Ticks sent on a multiple-choice poll's board that is left before the server's answer: the list shows them with the counts. */
    @Test
    public void boardVoteLeftBeforeTheAnswerIsListedWithTheCounts() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        BaseOpinion poll = OpinionSteps.publishPoll(application, "kitchen", "MULTIPLE_CHOICE", "Which snacks?", "Nuts", "Chips");
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)
                .putExtra("pager_position", 1)).setup();
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains(poll.getTitle()), 20000));

        ArrayList<View> titles = new ArrayList<>();
        mMain.get().getWindow().getDecorView().findViewsWithText(titles, poll.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        View row = titles.get(0);
        // The title's own text view has no click listener, so the walk goes up through the parents
        // to the first view that has one, the row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ActivityController<BoardMessagingActivity> board = Screens.startNext(application, BoardMessagingActivity.class, mMain);
        ((LinearLayout) board.get().findViewById(R.id.opinion_details_options_ll)).getChildAt(1).performClick();
        board.get().findViewById(R.id.opinion_details_send_btn).performClick();
        // Otherwise the board counts as the task root, where a back press may send the task to the
        // background instead of finishing the activity with its result.
        shadowOf(board.get()).setIsTaskRoot(false);
        board.get().onBackPressed();
        // The board is paused, its result is delivered and the main screen resumed before the
        // board is stopped and destroyed, following the order of a real return while the server's
        // answer may still be pending.
        board.pause();
        shadowOf(mMain.get()).receiveResult(new Intent(application, BoardMessagingActivity.class), Activity.RESULT_OK, shadowOf(board.get()).getResultIntent());
        mMain.restart().resume();
        board.stop().destroy();

        // The tick sent from the board shows in the list once the server's counts arrive.
        assertTrue(AppHost.waitFor(application, () -> Screens.visibleTexts(mMain.get()).contains("\u2713 Chips (1)"), 20000));
        assertTrue(Screens.visibleTexts(mMain.get()).contains("Nuts (0)"));
    }

    private View optionView(String text) {
        ArrayList<View> views = new ArrayList<>();
        mMain.get().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            // Only a view with a click listener whose whole text equals the label counts. This
            // skips titles that merely contain the word and result labels such as "✓ Hall (1)".
            if (view.hasOnClickListeners() && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        // No matching view fails the test with the label named in the message.
        throw new AssertionError("no option " + text);
    }
}
