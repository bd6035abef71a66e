/*
 * Connects a test user, opens the pinboard list, refreshes it, opens the first board and writes a
 * note. It then clears the locally stored notes and resumes the screen, to prove that the note
 * shown afterwards came back from the server rather than from the local database. hasNote scans
 * the stored notes of board g/b/1.
 */
package team.uplink.app.ui.controller.activities.pinboard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
import org.robolectric.util.ReflectionHelpers;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.StaffSteps;

/**
 * Pinboards and their notes against the server stand-in (ben holds the front desk board g/b/1).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    private MyApplication mApp;

    @Before
    public void setUp() {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        // The host is installed here, before any test connects a user.
        AppHost.install(mApp);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** A refreshed board opens with its notes; a note written there comes back in the server's notes. */
    @Test
    public void writtenNoteIsListedFromTheServersAnswer() {
        StaffSteps.connect(mApp, "ben", "ben-pass-2");
        ActivityController<PinboardsActivity> boards = Robolectric.buildActivity(PinboardsActivity.class).setup();
        SwipeRefreshLayout refresh = boards.get().findViewById(R.id.pinboards_srl);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called, just as a pull-down gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(boards.get()).contains("Front desk board"), 20000));

        RecyclerView list = boards.get().findViewById(R.id.pinboards_overview_recycler_view);
        // The first row is taken to be the front desk board.
        list.getChildAt(0).performClick();
        ActivityController<NotesActivity> notes = Screens.startNext(mApp, NotesActivity.class, boards);
        assertNotNull(notes);
        RecyclerView noteList = notes.get().findViewById(R.id.notes_rv);
        // the board's notes as the server lists them (the seed note first; the newest are shown)
        assertTrue(AppHost.waitFor(mApp, () -> hasNote("Printer in the back office is fixed.")
                && noteList.getAdapter().getItemCount() == DbManager.getInstance().getNotes("g/b/1").size(), 20000));

        // The time suffix keeps this run's note apart from notes left by earlier runs on the same
        // board.
        String text = "Keys for room 12 at the night desk " + System.currentTimeMillis();
        ((EditText) notes.get().findViewById(R.id.notes_et)).setText(text);
        notes.get().findViewById(R.id.notes_send_btn).performClick();
        assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(notes.get()).contains(text), 20000));

        // what is shown next comes from the server's notes alone
        DbManager.getInstance().deleteNotes("g/b/1");
        // Pause then resume makes the screen load again while no notes are stored, so the text can
        // only come from the server's answer.
        notes.pause().resume();
        assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(notes.get()).contains(text), 20000));
    }

    /**
     * Compares the message text of each stored note on g/b/1 and returns false when none match or
     * none are stored.
     */
    private static boolean hasNote(String text) {
        for (Note note : DbManager.getInstance().getNotes("g/b/1")) {
            if (text.equals(note.getMsg().getText())) {
                return true;
            }
        }
        return false;
    }
}
