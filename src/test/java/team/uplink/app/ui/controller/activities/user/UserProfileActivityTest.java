package team.uplink.app.ui.controller.activities.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.StaffSteps;

/**
 * Editing one's own profile against the server stand-in (david's phone, set back afterwards).
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    private static final String SEED_PHONE = "+49 30 555 0104";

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

    /** The edited phone is stored by the server and shown when the profile is opened again; the rest stays. */
    @Test
    public void editedOwnPhoneIsStoredAndShownAfterReopening() {
        StaffSteps.connect(mApp, "david", "david-pass-4");
        String phone = "+49 30 555 " + (System.currentTimeMillis() % 10000);
        try {
            ActivityController<UserProfileActivity> profile = open();
            shadowOf(profile.get()).clickMenuItem(R.id.action_edit);
            ((EditText) profile.get().findViewById(R.id.user_profile_phone_et)).setText(phone);
            profile.get().findViewById(R.id.user_profile_save_btn).performClick();
            assertTrue(AppHost.waitFor(mApp, () -> shadowOf(profile.get()).getResultCode() == Activity.RESULT_OK, 20000));
            Intent result = shadowOf(profile.get()).getResultIntent();
            assertTrue(result.getBooleanExtra("user_profile_edited", false));
            profile.pause().stop().destroy();

            ActivityController<UserProfileActivity> reopened = open();
            EditText shown = reopened.get().findViewById(R.id.user_profile_phone_et);
            assertTrue(AppHost.waitFor(mApp, () -> phone.equals(shown.getText().toString()), 20000));
            assertEquals("Chef", ((EditText) reopened.get().findViewById(R.id.user_profile_position_et)).getText().toString());
            User stored = DbManager.getInstance().getUser("david");
            assertNotNull("department kept", stored.getDepartment());
            assertEquals("kitchen", stored.getDepartment().getId());
        } finally {
            UserMessagesManager.updateUserProfile(null, "Chef", "kitchen", SEED_PHONE,
                    "david.meyer@sample-resort.example", UserState.AVAILABLE, Collections.singletonList("kitchen"));
            AppHost.waitFor(mApp, () -> false, 1000);
        }
    }

    private ActivityController<UserProfileActivity> open() {
        Intent intent = new Intent(mApp, UserProfileActivity.class).putExtra("userId", "david");
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        EditText phone = profile.get().findViewById(R.id.user_profile_phone_et);
        assertTrue(AppHost.waitFor(mApp, () -> phone.getText().length() > 0, 20000));
        return profile;
    }
}
