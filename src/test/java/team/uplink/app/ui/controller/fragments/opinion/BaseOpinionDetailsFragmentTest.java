/*
 * Tests voting on a poll's board screen after logging in as an admin. Each test publishes its own
 * poll through OpinionSteps, so votes from other tests or earlier runs cannot affect its counts.
 * openBoard() builds the board for the poll's topic and keeps the controller so that tearDown can
 * pause, stop and destroy it before shutting the host down. Results are checked in three places:
 * the labels on screen, the per-option counts read by storedVotes(), and the user's own recorded
 * vote from DbManager.getVote. The cases covered are a yes/no vote, a vote refused because one was
 * already cast, a vote without network, and multiple-choice votes.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.OpinionSteps;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;

/**
 * Voting on a poll's board (BoardMessagingActivity with its vote page) against the server
 * stand-in: david, an admin, publishes a fresh poll to his tag for each test and votes on it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseOpinionDetailsFragmentTest {

    private MyApplication mApplication;
    /**
     * Set by openBoard and still null when a test fails before opening a board, which tearDown
     * checks before tearing it down.
     */
    private ActivityController<BoardMessagingActivity> mBoard;

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(mApplication, "david", "david-pass-4");
    }

    @After
    public void tearDown() {
        if (mBoard != null) {
            mBoard.pause().stop().destroy();
        }
        AppHost.shutdown();
    }

    private BoardMessagingActivity openBoard(BaseOpinion poll) {
        Intent intent = new Intent(mApplication, BoardMessagingActivity.class).putExtra("topic", poll.getTopic());
        mBoard = Robolectric.buildActivity(BoardMessagingActivity.class, intent).setup();
        return mBoard.get();
    }

    private int storedVotes(String topic, int option) {
        // Reads one option's count by zero-based index from the locally stored poll; it throws if
        // the poll is not stored or the index is outside the option list.
        return DbManager.getInstance().getOpinionWithTopic(topic).getPollOptions().get(option).getVotes();
    }

    @Test
    public void yesVoteShowsTheServersCounts() {
        BaseOpinion poll = OpinionSteps.publishPoll(mApplication, "kitchen", "YES_NO", "Close the kitchen at 22:00?", "Yes", "No");
        BoardMessagingActivity board = openBoard(poll);

        Button yes = board.findViewById(R.id.opinion_details_yes_btn);
        // Before voting the button shows the bare option text; after the vote it also shows the
        // option's share.
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        TextView votes = board.findViewById(R.id.opinion_details_votes_tv);
        assertTrue(AppHost.waitFor(mApplication, () -> "1 vote".equals(votes.getText().toString()), 20000));
        // With one vote, for yes, the shares are 1 of 1 = 100 % and 0 of 1 = 0 %.
        assertEquals("Yes · 100 %", yes.getText().toString());
        assertEquals("No · 0 %", ((Button) board.findViewById(R.id.opinion_details_no_btn)).getText().toString());
        assertTrue(AppHost.waitFor(mApplication, () -> storedVotes(poll.getTopic(), 0) == 1, 20000));
        // The own vote is recorded as the chosen option's index, 0 for yes; the offline test shows
        // -1 when none is recorded.
        assertEquals(0, DbManager.getInstance().getVote(poll.getTopic()));
    }

    /** The user voted yes elsewhere (another device) after the poll was stored here; "no" on the board is refused. */
    @Test
    public void secondVoteIsAlreadyVoted() {
        BaseOpinion poll = OpinionSteps.publishPoll(mApplication, "kitchen", "YES_NO", "Coffee machine upstairs?", "Yes", "No");
        // The earlier vote for option 0 is sent directly, without the board, so the board's later
        // "no" is refused with the already-voted message.
        OpinionsManager.sendVote(null, poll.getTopic(), 0);
        BoardMessagingActivity board = openBoard(poll);

        board.findViewById(R.id.opinion_details_no_btn).performClick();

        assertTrue(AppHost.waitFor(mApplication, () -> board.getString(R.string.already_voted).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The recorded own vote stays 0 from the earlier send, not 1 for the refused "no".
        assertEquals(0, DbManager.getInstance().getVote(poll.getTopic()));
        // The yes label now carries a share, so the board took in the counts even though its own
        // vote was refused.
        assertTrue(((Button) board.findViewById(R.id.opinion_details_yes_btn)).getText().toString().startsWith("Yes · "));
    }

    /** Without a network the vote is not sent: the error is shown and the poll stays open to vote. */
    @Test
    public void offlineVoteShowsNoConnectionAndStaysOpen() {
        BaseOpinion poll = OpinionSteps.publishPoll(mApplication, "kitchen", "YES_NO", "Open the terrace?", "Yes", "No");
        BoardMessagingActivity board = openBoard(poll);
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the app see no connection; the shorter 5-second
        // limit fits because no server round trip is expected.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Button yes = board.findViewById(R.id.opinion_details_yes_btn);
        yes.performClick();

        assertTrue(AppHost.waitFor(mApplication, () -> board.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The button keeps its plain label and stays enabled, and the -1 below means the database
        // holds no vote.
        assertEquals("Yes", yes.getText().toString());
        assertTrue(yes.isEnabled());
        assertEquals(-1, DbManager.getInstance().getVote(poll.getTopic()));
    }

    @Test
    public void multipleChoiceVoteCountsBothOptions() {
        BaseOpinion poll = OpinionSteps.publishPoll(mApplication, "kitchen", "MULTIPLE_CHOICE", "Which desserts?", "Cake", "Ice", "Fruit");
        BoardMessagingActivity board = openBoard(poll);

        LinearLayout rows = board.findViewById(R.id.opinion_details_options_ll);
        // One row per option, three for this poll.
        assertEquals(3, rows.getChildCount());
        // The first and third rows are ticked, then send submits both in one vote.
        rows.getChildAt(0).performClick();
        rows.getChildAt(2).performClick();
        board.findViewById(R.id.opinion_details_send_btn).performClick();

        TextView votes = board.findViewById(R.id.opinion_details_votes_tv);
        // The total counts ticks, so one voter with two ticks gives "2 votes".
        assertTrue(AppHost.waitFor(mApplication, () -> "2 votes".equals(votes.getText().toString()), 20000));
        assertTrue(AppHost.waitFor(mApplication, () -> storedVotes(poll.getTopic(), 0) == 1
                && storedVotes(poll.getTopic(), 1) == 0 && storedVotes(poll.getTopic(), 2) == 1, 20000));
        // The third option has 1 of the 2 ticks, shown as 50 % followed by its count in brackets.
        assertEquals("50 % (1)", ((TextView) rows.getChildAt(2).findViewById(R.id.opinion_option_result_tv)).getText().toString());
    }

    /** The multiple-choice answer to a second vote holds a list: the board shows the earlier ticks. */
    @Test
    public void secondMultipleChoiceVoteShowsTheEarlierOnes() {
        BaseOpinion poll = OpinionSteps.publishPoll(mApplication, "kitchen", "MULTIPLE_CHOICE", "Which drinks?", "Tea", "Juice");
        // The earlier vote is sent as a one-element list ticking index 1, the second option.
        OpinionsManager.sendVote(null, poll.getTopic(), new ArrayList<>(Collections.singletonList(1)));
        BoardMessagingActivity board = openBoard(poll);

        LinearLayout rows = board.findViewById(R.id.opinion_details_options_ll);
        rows.getChildAt(0).performClick();
        board.findViewById(R.id.opinion_details_send_btn).performClick();

        assertTrue(AppHost.waitFor(mApplication, () -> board.getString(R.string.already_voted).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the refusal the send button is hidden and the earlier ticks are shown: the second
        // option checked, and the first, ticked here, cleared again.
        assertEquals(View.GONE, board.findViewById(R.id.opinion_details_send_btn).getVisibility());
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.opinion_option_cb)).isChecked());
        assertTrue(!((CheckBox) rows.getChildAt(0).findViewById(R.id.opinion_option_cb)).isChecked());
    }
}
