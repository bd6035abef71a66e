/*
 * Drives the settings screen under a real login and checks password changes, the inputs the change
 * dialog refuses, and the open-source licences entry. setUp resets singletons, logs in with the
 * seeded password and builds the screen through its whole lifecycle. tearDown destroys that screen
 * before shutting the host down and logging out. Preferences are clicked by calling their click
 * listener directly, and dialog buttons by a click followed by idling the main looper. blocked()
 * reads the progress interceptor overlay. The password change is undone in a finally block so that
 * later runs can still log in with the seeded password.
 */
package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.SettingsSteps;

/**
 * The settings screen of anna (no other test logs in as anna; her password is put back at the
 * end), against the broker and the server stand-in (bash stubs/start-host.sh): changing the
 * password, its refused inputs, and the open-source libraries entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * setUp logs in with this password, and the tests compare the stored token against it to see
     * whether a change took effect.
     */
    private static final String PASSWORD = "anna-pass-1";

    /**
     * mController is kept so tearDown can take the screen through pause, stop and destroy;
     * mSettings is that same activity, which the helpers read views from.
     */
    private MyApplication mApplication;
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        SettingsSteps.resetSingletons();
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        SettingsSteps.logIn(mApplication, "anna", PASSWORD);
        // setup() takes the activity through create, start and resume, so the preference fragment
        // exists before any test looks it up.
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mSettings = mController.get();
    }

    @After
    public void tearDown() throws Exception {
        // a screen left registered would take (and consume) the next test's broadcasts
        mController.pause().stop().destroy();
        // Runs only after the screen has been destroyed, and the logout comes last of all.
        AppHost.shutdown();
        SettingsSteps.logOut();
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        // The suffix is nanoTime modulo 100000, which gives each run a fresh password; for
        // example, a nanoTime of 12345678901 yields the prefix followed by 78901.
        String newPassword = "anna-new-" + System.nanoTime() % 100000;
        try {
            MaterialDialog dialog = openChangePasswordDialog();
            // Old, new and repeated values are all filled in, which the dialog needs before it
            // will enable OK.
            type(dialog, PASSWORD, newPassword, newPassword);
            View ok = dialog.getActionButton(DialogAction.POSITIVE);
            assertTrue(ok.isEnabled());
            // Checked before the click so that the later blocked() assertion proves the click, not
            // the typing, raised the interceptor.
            assertFalse("typing blocks the screen", blocked());
            // The connect count is taken before the click, so the wait below only passes on a
            // connect made after the change.
            int connects = SettingsSteps.connects();
            click(ok);
            assertTrue(blocked());

            // the screen reconnects with the new password
            assertTrue(state(), AppHost.waitFor(mApplication, () -> !blocked() && SettingsSteps.connects() > connects, 20000));
            // The user manager keeps the password as its token, so after the reconnect the token
            // must equal the new password.
            assertEquals(newPassword, MyUserManager.getInstance().getToken());

            // Two separate reconnect attempts: the old password must now fail and the new one must
            // succeed.
            assertFalse(SettingsSteps.reconnects(mApplication, PASSWORD));
            assertTrue(SettingsSteps.reconnects(mApplication, newPassword));
        } finally {
            // Runs even when an assertion above fails, and switches from the new password back to
            // the seeded one so setUp still works next time.
            SettingsSteps.restorePassword("anna", newPassword, PASSWORD);
        }
    }

    @Test
    public void refusedPasswordInputsLeaveTheScreenUsable() {
        // too short or not repeated: OK stays off; cancelling leaves nothing blocking the screen
        MaterialDialog dialog = openChangePasswordDialog();
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        // "short" is refused even though it is repeated; "long-enough-1" paired with
        // "long-enough-2" is refused because the two differ.
        type(dialog, PASSWORD, "short", "short");
        assertFalse(ok.isEnabled());
        type(dialog, PASSWORD, "long-enough-1", "long-enough-2");
        assertFalse(ok.isEnabled());
        // A matching pair is typed before cancelling, so it is the cancel button, not invalid
        // input, that closes the dialog.
        type(dialog, PASSWORD, "long-enough-1", "long-enough-1");
        click(dialog.getActionButton(DialogAction.NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(blocked());

        // a wrong old password: the stand-in refuses, the error is shown, the screen is usable again
        ShadowToast.reset();
        dialog = openChangePasswordDialog();
        type(dialog, "not-her-password", "long-enough-1", "long-enough-1");
        click(dialog.getActionButton(DialogAction.POSITIVE));
        // Waits for any toast at all, then the next line checks that its text is the
        // invalid-parameters error.
        assertTrue(state(), AppHost.waitFor(mApplication, () -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(mApplication.getString(R.string.error_invalid_params), ShadowToast.getTextOfLatestToast());
        assertFalse(blocked());
        // The refused change must leave the stored token at the seeded password.
        assertEquals(PASSWORD, MyUserManager.getInstance().getToken());
    }

    @Test
    public void openSourceLibrariesEntryListsTheLibraries() {
        click(R.string.prefs_open_source_libraries);
        // Picks up the licences activity started by the click; the null means there is no parent
        // controller.
        ActivityController<OssLicensesMenuActivity> libraries = Screens.startNext(mApplication, OssLicensesMenuActivity.class, null);
        assertNotNull(libraries);
        assertEquals(mApplication.getString(R.string.open_source_libraries), libraries.get().getTitle().toString());
        // Idles the main looper so the licences list is filled in before its texts are read; the
        // assertion's message lists the texts that were seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.visibleTexts(libraries.get()).toString(), Screens.visibleTexts(libraries.get()).contains("AndroidX"));
    }

    /**
     * The click opens the dialog, and the most recent dialog Robolectric saw is taken to be that
     * dialog.
     */
    private MaterialDialog openChangePasswordDialog() {
        click(R.string.prefs_change_pw);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the preference by its key string resource inside the fragment in settings_content and
     * calls its listener directly, which throws NullPointerException if no click listener is set.
     */
    private void click(int keyId) {
        PreferenceFragment fragment = (PreferenceFragment) mSettings.getFragmentManager().findFragmentById(R.id.settings_content);
        Preference preference = fragment.findPreference(mApplication.getString(keyId));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** A dialog button runs its action and closes the dialog through the main looper. */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets all three fields on every call, so earlier text never lingers between attempts.
     */
    private static void type(MaterialDialog dialog, String old, String newPassword, String repeated) {
        ((EditText) dialog.findViewById(R.id.old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.validate_password)).setText(repeated);
    }

    private String state() {
        return "blocked=" + blocked() + " connected=" + MyUserManager.getInstance().isConnected() + " token=" + MyUserManager.getInstance().getToken();
    }

    /**
     * The screen counts as blocked while the progress interceptor view is VISIBLE; GONE or
     * INVISIBLE both count as free.
     */
    private boolean blocked() {
        return mSettings.findViewById(R.id.progress_bar_interceptor).getVisibility() == View.VISIBLE;
    }
}
