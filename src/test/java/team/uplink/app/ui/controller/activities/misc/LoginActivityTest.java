/*
 * Drives LoginActivity through its form in Robolectric against a running broker and server. The
 * tests check the data a successful login stores, the toasts for refused logins, the
 * password-change dialog of a first login and the mail intent for a forgotten password. setUp
 * gives each test a fresh login screen: it installs the test host, marks the app foregrounded and
 * waits until the screen has bound its service. tearDown takes every screen the test started back
 * through its lifecycle, then shuts the host down. fillForm, click and clickText act on the screen
 * held in mLogin, and waitForMain records the MainActivity the login starts so that tearDown
 * destroys it as well.
 */
package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MailTo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.LoginSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * LoginActivity against the real broker and the server stand-in: the login through the form with
 * the first data load, the mistakes it refuses, the forced password change of a first login and the
 * forgotten-password mail.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private MyApplication mApplication;
    /**
     * Controller of the login screen built in setUp; every helper reads the live activity from it
     * through get().
     */
    private ActivityController<LoginActivity> mLogin;
    /** the screens a test started; torn down after it, so their receivers leave the shared broadcast manager */
    private final List<ActivityController<? extends AppCompatActivity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        // Installed before the screen is built below; AppHost.shutdown in tearDown is its
        // counterpart.
        AppHost.install(mApplication);
        // Marks the app foregrounded before the login screen starts, as a user opening the app
        // would.
        mApplication.onMoveToForeground();
        // setup() runs create, start and resume, so the screen is resumed and its bind timer is
        // running when this returns.
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup();
        // Registered so that tearDown destroys it like any other screen a test starts.
        mScreens.add(mLogin);
        // the screen binds the service from a timer 100 ms after it resumed: that bind is to land in
        // this test, not in the next one's
        assertTrue(AppHost.waitFor(mApplication, () -> !shadowOf(mApplication).getBoundServiceConnections().isEmpty(), 5000));
        // Runs what is still queued on the main looper, so callbacks posted around the bind settle
        // before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends AppCompatActivity> screen : mScreens) {
            // The state is read once, before any step, so all three checks use the state the
            // screen had when teardown began: a screen that is only STARTED gets stop and destroy
            // but no pause.
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                screen.destroy();
            }
        }
        // Runs only after every screen has been stepped down.
        AppHost.shutdown();
    }

    @Test
    public void loginLoadsTagsUsersAndGroupsAndOpensMain() {
        // The id is typed padded and capitalised; the assertion on getUserId below expects "ben"
        // from the input " Ben ".
        fillForm(" Ben ", "ben-pass-2", true);
        click(R.id.login_ok_btn);

        // Waits up to 30 s for the login to start MainActivity; non-null means the form was
        // accepted and the next screen opened.
        assertNotNull(waitForMain());
        assertTrue(MyUserManager.getInstance().isLoggedIn());
        assertEquals("ben", MyUserManager.getInstance().getUserId());
        // Each of these checks reads the local database, so it passes only after the first data
        // load has been stored.
        assertEquals("Front desk", DbTagsManager.getTag("front").getName());
        assertNotNull(DbTagsManager.getTag("kitchen"));
        List<String> myTags = new ArrayList<>();
        for (Tag tag : DbTagsManager.getMyTags(false)) {
            myTags.add(tag.getId());
        }
        assertTrue(myTags.contains("front"));
        List<String> users = new ArrayList<>();
        for (User user : DbManager.getInstance().getUsers()) {
            users.add(user.getId());
        }
        // users.toString() is the failure message, so a failing run shows which ids were loaded.
        assertTrue(users.toString(), users.containsAll(List.of("anna", "carla", "david")));
        assertNotNull(DbManager.getInstance().getGroup("g/t/front"));
    }

    @Test
    public void refusedLoginsShowTheirErrorAndStayLoggedOut() {
        // terms not ticked: nothing is sent
        fillForm("ben", "ben-pass-2", false);
        click(R.id.login_ok_btn);
        // Not asserted: if no toast comes within 2 s, the assertEquals below fails and shows the
        // missing text.
        AppHost.waitFor(mApplication, () -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals(mApplication.getString(R.string.tac_not_accepted), ShadowToast.getTextOfLatestToast());
        assertFalse(MyUserManager.getInstance().isLoggedIn());

        // empty password: refused locally
        ShadowToast.reset();
        fillForm("ben", "", true);
        click(R.id.login_ok_btn);
        AppHost.waitFor(mApplication, () -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals(mApplication.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
        // The progress views must be gone again after a refusal, so the form is usable for another
        // try.
        assertProgressHidden();
        assertFalse(MyUserManager.getInstance().isLoggedIn());

        // wrong password: the broker refuses, the login ends
        ShadowToast.reset();
        fillForm("ben", "not-his-password", true);
        click(R.id.login_ok_btn);
        // A longer wait than the local refusals, since this one needs an answer from the broker.
        assertTrue(AppHost.waitFor(mApplication, () -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(mApplication.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
        assertProgressHidden();
        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertFalse(MyUserManager.getInstance().isConnected());
        // A null from startNext means no MainActivity was started from the login screen.
        assertNull(Screens.startNext(mApplication, MainActivity.class, mLogin));
    }

    /** A login after a wrong password leaves the main screen as a clean login does: the overview gets the company's links. */
    @Test
    public void loginAfterAWrongPasswordOpensAWorkingMain() {
        fillForm("ben", "not-his-password", true);
        click(R.id.login_ok_btn);
        assertTrue(AppHost.waitFor(mApplication, () -> ShadowToast.getTextOfLatestToast() != null, 20000));
        // the user types the right one (the test host also hands the screen's bind to the service as a
        // start, whose connect with the wrong password is refused a moment later)
        AppHost.waitFor(mApplication, () -> false, 3000);
        fillForm("ben", "ben-pass-2", true);
        click(R.id.login_ok_btn);
        // links is final for the lambda; the wait passes once the overview has at least one child
        // view.
        ViewGroup links = waitForMain().findViewById(R.id.overview_links_layout);
        assertTrue(AppHost.waitFor(mApplication, () -> links.getChildCount() > 0, 20000));
    }

    @Test
    public void firstLoginAsksForANewPasswordAndOpensMain() {
        // The modulo keeps the suffix to at most five digits, so each run picks a new password;
        // for example, nanoTime 123456789 gives "carla-new-56789".
        String newPassword = "carla-new-" + System.nanoTime() % 100000;
        try {
            // carla never active, whatever an earlier test did (a screen started while she is logged in
            // reports her active); the reset leaves the service connected as david
            LoginSteps.resetUser(mApplication, "carla", "carla-pass-3");
            // Drops the connection the reset left open, so the login below starts from a
            // disconnected service.
            MqttServiceDelegate.disconnect(mApplication);
            AppHost.waitFor(mApplication, () -> !MyUserManager.getInstance().isConnected(), 10000);
            // the app reports a logged-in user active 500 ms after it came to the foreground, which
            // would end carla's first login: she logs in after that
            AppHost.waitFor(mApplication, () -> false, 600);
            fillForm("carla", "carla-pass-3", true);
            click(R.id.login_ok_btn);
            // 30 s covers the connect and the server's answer before the first-login dialog
            // appears.
            assertTrue(AppHost.waitFor(mApplication, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 30000));
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            // Kept so the test can follow how the positive button's enabled state tracks the three
            // fields.
            View ok = dialog.getActionButton(DialogAction.POSITIVE);

            ((EditText) dialog.findViewById(R.id.old_password)).setText("carla-pass-3");
            ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
            ((EditText) dialog.findViewById(R.id.validate_password)).setText("short");
            // "short" does not match the new password, so OK stays disabled.
            assertFalse(ok.isEnabled());
            ((EditText) dialog.findViewById(R.id.validate_password)).setText(newPassword + "x");
            // One extra character also differs: OK stays disabled until the confirmation equals
            // the new password exactly.
            assertFalse(ok.isEnabled());
            ((EditText) dialog.findViewById(R.id.validate_password)).setText(newPassword);
            assertTrue(ok.isEnabled());
            // a mistyped old password is refused by the server, and the dialog asks again
            ((EditText) dialog.findViewById(R.id.old_password)).setText("carla-pass-x");
            ok.performClick();
            // A reference that is never reassigned, for the lambda below, since dialog itself is
            // reassigned afterwards.
            MaterialDialog refused = dialog;
            // Passes once a different dialog is the latest one and is showing, meaning the screen
            // asked again after the refusal.
            assertTrue(AppHost.waitFor(mApplication, () -> ShadowDialog.getLatestDialog() != refused
                    && ShadowDialog.getLatestDialog().isShowing(), 20000));
            dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.old_password)).setText("carla-pass-3");
            ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
            ((EditText) dialog.findViewById(R.id.validate_password)).setText(newPassword);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();

            assertNotNull(waitForMain());
            // After the change, the stored token is the new password.
            assertEquals(newPassword, MyUserManager.getInstance().getToken());
            assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
        } finally {
            // Runs even when an assertion fails, so later tests find the account with its original
            // password.
            LoginSteps.resetUser(mApplication, "carla", "carla-pass-3");
        }
    }

    @Test
    public void forgottenPasswordStartsTheMailIntent() {
        // Cleared so that getNextStartedActivity returns the intent of this click, not one queued
        // earlier.
        shadowOf(mApplication).clearNextStartedActivities();
        clickText(R.string.login_forgot_password);

        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // Parsed with MailTo so that the subject and body are read decoded from the mailto URI.
        MailTo mail = MailTo.parse(intent.getData().toString());
        // Only the end of the subject is checked, so text in front of the resource string is
        // allowed.
        assertTrue(mail.getSubject().endsWith(mApplication.getString(R.string.forgot_pw_subject)));
        // CRLF is turned into LF before comparing, so line breaks in the parsed body match the
        // resource text.
        assertEquals(mApplication.getString(R.string.forgot_pw_text), mail.getBody().replace("\r\n", "\n"));
    }

    /**
     * Overwrites every field on each call, so earlier attempts leave nothing behind; accepted sets
     * both checkboxes together.
     */
    private void fillForm(String userId, String password, boolean accepted) {
        LoginActivity login = mLogin.get();
        ((EditText) login.findViewById(R.id.input_userid_et)).setText(userId);
        ((EditText) login.findViewById(R.id.input_password_et)).setText(password);
        ((CheckBox) login.findViewById(R.id.tac_checkbox)).setChecked(accepted);
        ((CheckBox) login.findViewById(R.id.custom_checkbox)).setChecked(accepted);
    }

    private void click(int id) {
        // performClick runs the view's click listener at once on the test thread.
        mLogin.get().findViewById(id).performClick();
    }

    private void clickText(int textId) {
        ArrayList<View> views = new ArrayList<>();
        // Finds the view by its visible text anywhere in the window; the assertion below fails
        // unless exactly one view carries that text.
        mLogin.get().getWindow().getDecorView().findViewsWithText(views, mApplication.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, views.size());
        views.get(0).performClick();
    }

    private void assertProgressHidden() {
        assertEquals(View.GONE, mLogin.get().findViewById(R.id.login_progress_bar).getVisibility());
        assertEquals(View.GONE, mLogin.get().findViewById(R.id.login_progress_tv).getVisibility());
    }

    /**
     * Polls startNext until the login screen has started MainActivity, then stores the controller
     * in main for the return value and in mScreens for tearDown. ArrayList.add returns true, so
     * the && chain only makes both adds run once started is non-null. Returns null after 30 s
     * without a start.
     */
    private MainActivity waitForMain() {
        List<ActivityController<MainActivity>> main = new ArrayList<>();
        AppHost.waitFor(mApplication, () -> {
            ActivityController<MainActivity> started = Screens.startNext(mApplication, MainActivity.class, mLogin);
            return started != null && main.add(started) && mScreens.add(started);
        }, 30000);
        return main.isEmpty() ? null : main.get(0).get();
    }
}
