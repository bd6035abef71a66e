/*
 * Checks the staff directory against a live connection that AppHost installs before and shuts down
 * after each test. A user deleted locally comes back when the user list is fetched again, so the
 * list grows by exactly one row. The search view then narrows the list to a single row, and that
 * row opens another user's profile, which must be read-only and offer a chat.
 */
package team.uplink.app.ui.controller.activities.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.StaffSteps;

/**
 * The staff directory and profiles against the broker and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest {

    private MyApplication mApp;

    @Before
    public void setUp() {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApp);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The server's user list reaches the open directory; a search by name finds one user, whose profile opens read-only. */
    @Test
    public void directoryFindsUserByNameAndOpensProfile() {
        StaffSteps.connect(mApp, "ben", "ben-pass-2");
        // Deleting the user locally first makes the later fetch add exactly one row, so the count
        // can be compared with the one captured before it.
        DbManager.getInstance().deleteUser("carla");
        ActivityController<UsersActivity> directory = Robolectric.buildActivity(UsersActivity.class).setup();
        RecyclerView list = directory.get().findViewById(R.id.users_overview_recycler_view);
        // Count taken before the fetch; the wait below expects exactly one more.
        int before = list.getAdapter().getItemCount();

        UserMessagesManager.getUsers(null, null);
        assertTrue(AppHost.waitFor(mApp, () -> list.getAdapter().getItemCount() == before + 1, 20000));

        ((SearchView) directory.get().findViewById(R.id.users_search_sv)).setQuery("Nowak", false);
        // A condition that never holds makes this a fixed 100 ms pause for the filter to apply;
        // the count after it is read once, not polled.
        AppHost.waitFor(mApp, () -> false, 100);
        assertEquals(1, list.getAdapter().getItemCount());
        List<String> texts = Screens.visibleTexts(directory.get());
        assertTrue(texts.toString(), texts.contains("Carla Nowak"));
        assertFalse(texts.contains("Ben Krause"));

        list.getChildAt(0).performClick();
        ActivityController<UserProfileActivity> profile = Screens.startNext(mApp, UserProfileActivity.class, null);
        assertNotNull(profile);
        EditText phone = profile.get().findViewById(R.id.user_profile_phone_et);
        // The profile fields fill asynchronously, so the exact seeded phone is polled for before
        // the other texts are read once.
        assertTrue(AppHost.waitFor(mApp, () -> "+49 30 555 0103".equals(phone.getText().toString()), 20000));
        assertTrue(Screens.visibleTexts(profile.get()).contains("Spa therapist"));
        assertTrue(Screens.visibleTexts(profile.get()).contains("Carla Nowak"));
        // another user's profile is not editable; it offers a chat instead
        Toolbar toolbar = profile.get().findViewById(R.id.user_profile_toolbar);
        // The edit action is looked up in the toolbar menu and must be hidden for someone else's
        // profile.
        assertFalse(toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        assertTrue(profile.get().findViewById(R.id.user_profile_chat_btn).isShown());
    }
}
