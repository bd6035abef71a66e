/*
 * Drives the profile screen through Robolectric against a live server connection that AppHost
 * installs before each test and shuts down after it. The first test edits the connected user's
 * phone and waits for the screen to finish with RESULT_OK. It then reopens the profile through
 * open() and checks both the screen and the local database, and its finally block writes the
 * seeded profile back through UserMessagesManager. The second test walks from the main screen's
 * users tile to the staff list and the own profile, returns a generated JPEG as the picked image,
 * and follows that picture back through the list and the main screen. Each asynchronous result is
 * polled with AppHost.waitFor under a time limit rather than read once.
 */
package team.uplink.app.ui.controller.activities.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.Collections;

import javax.imageio.ImageIO;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.LoginSteps;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.testing.StaffSteps;

/**
 * Editing one's own profile against the server stand-in (david's phone, set back afterwards).
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Phone value written back in the first test's finally block, so the profile holds its seeded
     * number again after the edit.
     */
    private static final String SEED_PHONE = "+49 30 555 0104";

    private MyApplication mApp;

    @Before
    public void setUp() {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        // Installed before every test so the login steps and screens below run against the host;
        // tearDown shuts it down again.
        AppHost.install(mApp);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The edited phone is stored by the server and shown when the profile is opened again; the rest stays. */
    @Test
    public void editedOwnPhoneIsStoredAndShownAfterReopening() {
        StaffSteps.connect(mApp, "david", "david-pass-4");
        // The last digits are the current millisecond clock modulo 10000 with no zero padding: a
        // clock ending in 0123 gives "+49 30 555 123". Consecutive runs therefore most likely
        // store a value different from the one already held.
        String phone = "+49 30 555 " + (System.currentTimeMillis() % 10000);
        try {
            ActivityController<UserProfileActivity> profile = open();
            // Edit mode has to be entered through the menu item first; only after that are the
            // field changed and the save button clicked.
            shadowOf(profile.get()).clickMenuItem(R.id.action_edit);
            ((EditText) profile.get().findViewById(R.id.user_profile_phone_et)).setText(phone);
            profile.get().findViewById(R.id.user_profile_save_btn).performClick();
            // Saving is asynchronous, so success is read from the activity's result code, polled
            // for up to 20 seconds instead of checked right after the click.
            assertTrue(AppHost.waitFor(mApp, () -> shadowOf(profile.get()).getResultCode() == Activity.RESULT_OK, 20000));
            Intent result = shadowOf(profile.get()).getResultIntent();
            // The extra tells the caller that the profile changed; false is the fallback when the
            // extra is absent.
            assertTrue(result.getBooleanExtra("user_profile_edited", false));
            // The first screen is torn down before reopening so the second instance loads the
            // profile afresh instead of keeping what was typed.
            profile.pause().stop().destroy();

            ActivityController<UserProfileActivity> reopened = open();
            EditText shown = reopened.get().findViewById(R.id.user_profile_phone_et);
            // open() only waits for a non-empty phone, which could still be the old number, so the
            // exact new number is awaited separately.
            assertTrue(AppHost.waitFor(mApp, () -> phone.equals(shown.getText().toString()), 20000));
            // Fields that were not edited must survive the save: the position on screen and the
            // department in the local database.
            assertEquals("Chef", ((EditText) reopened.get().findViewById(R.id.user_profile_position_et)).getText().toString());
            User stored = DbManager.getInstance().getUser("david");
            assertNotNull("department kept", stored.getDepartment());
            assertEquals("kitchen", stored.getDepartment().getId());
        } finally {
            // Runs even when an assertion above fails, restoring the seeded phone, position,
            // department and state so the next run starts from the same profile.
            UserMessagesManager.updateUserProfile(null, "Chef", "kitchen", SEED_PHONE,
                    "david.meyer@sample-resort.example", UserState.AVAILABLE, Collections.singletonList("kitchen"));
            // A condition that never holds turns waitFor into a fixed one-second pause, giving the
            // restore time to be processed before tearDown shuts the host down.
            AppHost.waitFor(mApp, () -> false, 1000);
        }
    }

    /** A picture uploaded from the own profile (reached from the staff list) replaces the placeholder there, in the list and in the overview. */
    @Test
    public void uploadedOwnPictureIsShownInStaffListAndOverview() throws Exception {
        try {
            NewsSteps.login(mApp, "carla", "carla-pass-3");
            // The user list is requested and the user's own record awaited in the local database
            // before the main screen is built.
            UserMessagesManager.getUsers(null, null);
            assertTrue(AppHost.waitFor(mApp, () -> DbManager.getInstance().getUser("carla") != null, 20000));
            // pager_position 0 opens the main screen on its first page, where the users tile is
            // clicked.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(mApp, MainActivity.class).putExtra("pager_position", 0)).setup();
            main.get().findViewById(R.id.overview_users_tile).performClick();
            ActivityController<UsersActivity> users = Screens.startNext(mApp, UsersActivity.class, main);
            RecyclerView list = users.get().findViewById(R.id.users_overview_recycler_view);
            // The RecyclerView is measured and laid out by hand at 1080 by 1920 so that it binds
            // rows; without this, findViewWithTag finds no row.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // Rows are tagged with the user id, which selects the own row.
            list.findViewWithTag("carla").performClick();
            ActivityController<UserProfileActivity> profile = Screens.startNext(mApp, UserProfileActivity.class, users);
            // the screen's own load of her picture (none yet) has ended before she picks one
            ImageView image = profile.get().findViewById(R.id.user_profile_image_iv);
            // The Glide request sits under the custom view target tag. Waiting until it stops
            // running keeps that first load from overwriting the picked picture later.
            assertTrue(AppHost.waitFor(mApp, () -> !((Request) image.getTag(R.id.glide_custom_view_target_tag)).isRunning(), 20000));
            shadowOf(profile.get()).clickMenuItem(R.id.action_edit);
            // Clicking the image in edit mode starts a picker for a result, which is answered
            // below.
            image.performClick();
            // the overview's size, so Glide shows it untransformed (Robolectric leaves scaled bitmaps empty)
            BufferedImage blue = new BufferedImage(56, 56, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = blue.createGraphics();
            graphics.setColor(java.awt.Color.BLUE);
            graphics.fillRect(0, 0, 56, 56);
            // The image is written into the app's files directory so its file URI can be returned
            // as the picker's result data.
            File picked = new File(mApp.getFilesDir(), "me.jpg");
            ImageIO.write(blue, "jpg", picked);
            // Answers the very intent the click started with RESULT_OK and the file URI, as the
            // activity would receive it from a real picker.
            shadowOf(profile.get()).receiveResult(shadowOf(profile.get()).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            // the picture in the profile's 120 px view, not the 48 px placeholder
            assertTrue(AppHost.waitFor(mApp, () -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120, 20000));

            // Going back and restarting the list screen makes it bind its rows again, now with the
            // new picture.
            profile.get().onBackPressed();
            users.restart().resume();
            assertTrue(AppHost.waitFor(mApp, () -> {
                // Layout is repeated inside the polled condition because each pass may bind the
                // rows afresh.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                // the row's picture scaled to 40 px, not the 48 px placeholder
                ImageView row = list.findViewWithTag("carla").findViewById(R.id.member_search_suggestion_item_image_iv);
                return row.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() == 40;
            }, 20000));
            users.get().onBackPressed();
            // The main screen is restarted so its header loads the own picture again.
            main.restart().resume();
            ImageView header = main.get().findViewById(R.id.overview_user_iv);
            // Besides the unscaled 56 px width, a blue channel above 200 at pixel (5, 5) shows
            // that the bitmap is the filled blue square and not some other image of the same size.
            assertTrue(AppHost.waitFor(mApp, () -> header.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 56
                    && Color.blue(((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(5, 5)) > 200, 20000));
        } finally {
            // the foreground report made carla active: the first-login test needs her never active
            LoginSteps.resetUser(mApp, "carla", "carla-pass-3");
        }
    }

    /**
     * Opens the profile of a fixed user id and returns once the phone field is non-empty, i.e.
     * once the profile has loaded. It does not check which number is shown.
     */
    private ActivityController<UserProfileActivity> open() {
        Intent intent = new Intent(mApp, UserProfileActivity.class).putExtra("userId", "david");
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        EditText phone = profile.get().findViewById(R.id.user_profile_phone_et);
        assertTrue(AppHost.waitFor(mApp, () -> phone.getText().length() > 0, 20000));
        return profile;
    }
}
