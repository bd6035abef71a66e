/*
 * Tests the office-hours settings screen while logged in as anna. Hours picked in the screen are
 * saved to the server and read back by a screen with no hours stored locally, and they decide
 * whether a notification raised in the background is shown. setUp resets the singletons and logs
 * in before each test; tearDown destroys any screen that was opened, shuts the host down and logs
 * out. open, pickTime, click and summary drive the PreferenceFragment inside the activity held in
 * mController, and the SettingsSteps answer counters tell when the server has replied.
 */
package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.SettingsSteps;

/**
 * The office hours screen of anna against the broker and the server stand-in (bash
 * stubs/start-host.sh): hours saved come back from the stand-in, and outside them the app's
 * notifications stay silent.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficeTimeActivityTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, which runs from 0 for Sunday to 6 for Saturday, to
     * build keys such as "pref_ot_mo_from".
     */
    private static final String[] DAYS = {"su", "mo", "tu", "we", "th", "fr", "sa"};

    private MyApplication mApplication;
    /**
     * Null until open() runs; each open() replaces it, and tearDown destroys only the last one.
     */
    private ActivityController<OfficeTimeActivity> mController;

    @Before
    public void setUp() throws Exception {
        SettingsSteps.resetSingletons();
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        SettingsSteps.logIn(mApplication, "anna", "anna-pass-1");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test ends before opening the screen.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        AppHost.shutdown();
        SettingsSteps.logOut();
    }

    @Test
    public void savedOfficeHoursComeBackAndSilenceNotificationsOutsideThem() throws Exception {
        // today's hours start in two hours and last one: now is outside them
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String day = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // The modulo 24 wraps past midnight: at hour 22, from is "00:00" and to is "01:00".
        String from = String.format(Locale.US, "%02d:00", (hour + 2) % 24);
        String to = String.format(Locale.US, "%02d:00", (hour + 3) % 24);

        open();
        pickTime("pref_ot_" + day + "_from", (hour + 2) % 24);
        pickTime("pref_ot_" + day + "_to", (hour + 3) % 24);
        // Destroyed here so that the second open() below builds a new screen.
        mController.pause().stop().destroy();

        // as on a new device: no office hours stored locally, the screen asks the stand-in for them
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApplication).edit();
        editor.remove(mApplication.getString(R.string.pref_office_time));
        for (String d : DAYS) {
            editor.remove("pref_ot_" + d + "_from").remove("pref_ot_" + d + "_to");
        }
        // commit() writes synchronously, so the cleared values are gone before setOfficeTime runs.
        editor.commit();
        OfficeTimeHelper.getInstance().setOfficeTime();
        open();
        assertTrue(AppHost.waitFor(mApplication, () -> from.equals(summary("pref_ot_" + day + "_from"))
                && to.equals(summary("pref_ot_" + day + "_to")), 20000));
        // The current time lies before the start two hours ahead, so the helper reports outside
        // office time.
        assertFalse(OfficeTimeHelper.getInstance().currentlyInOfficeTime());
        assertNotNull(shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // in the background, a notification outside the hours is silent; with office hours off it shows
        mApplication.onMoveToBackground();
        NotificationManager notifications = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        MessageBroadcaster.broadcastDefaultNotification(MessageType.TEXT.name());
        shadowOf(Looper.getMainLooper()).idle();
        // Id 10 is checked in both cases; null means nothing was posted under it.
        assertNull(shadowOf(notifications).getNotification(10));

        // Tapping the office-time row switches the hours off, after which the helper reports
        // office time at any moment.
        click(mApplication.getString(R.string.pref_office_time));
        assertTrue(OfficeTimeHelper.getInstance().currentlyInOfficeTime());
        MessageBroadcaster.broadcastDefaultNotification(MessageType.TEXT.name());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(10));
    }

    /** A picked time is saved once: the hours of the save's answer are applied, not saved back. */
    @Test
    public void pickedTimeIsSavedOnce() {
        open();
        // Picks a value that differs from the current one, so the pick is a change: 17 if the
        // summary already shows 16:00, otherwise 16.
        int hour = "16:00".equals(summary("pref_ot_su_to")) ? 17 : 16;
        // The count before the pick; the save adds one answer.
        int answers = SettingsSteps.configAnswers();
        pickTime("pref_ot_su_to", hour);
        // assertFalse: a second new answer within 3 s would mean the applied answer was saved
        // back.
        assertFalse(AppHost.waitFor(mApplication, () -> SettingsSteps.configAnswers() > answers + 1, 3000));
        assertEquals(String.format(Locale.US, "%02d:00", hour), summary("pref_ot_su_to"));
    }

    /** Opens the screen and waits for the office hours it asks the stand-in for. */
    private void open() {
        // Recorded before building the screen, so the wait ends on the answer to this screen's
        // request and not an earlier one.
        long answered = SettingsSteps.lastConfigAnswer();
        mController = Robolectric.buildActivity(OfficeTimeActivity.class).setup();
        assertTrue(AppHost.waitFor(mApplication, () -> SettingsSteps.lastConfigAnswer() > answered, 20000));
    }

    /** Picks the time in the preference's dialog, as a user does. */
    private void pickTime(String key, int hour) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Walks the dialog's view tree for the first TimePicker.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(0);
        // Taken before OK is pressed, so the wait below ends on the answer to this save.
        long answered = SettingsSteps.lastConfigAnswer();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted change apply, so the summary is updated before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(Locale.US, "%02d:00", hour), summary(key));
        // the screen saves a changed pick
        AppHost.waitFor(mApplication, () -> SettingsSteps.lastConfigAnswer() > answered, 5000);
    }

    /** Taps the preference's row in the screen's list. */
    private void click(String key) {
        PreferenceFragment fragment = fragment();
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Matches the preference by identity against the adapter's items, then clicks that
        // position as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row of the list holds the key's preference.
        throw new AssertionError("no row " + key);
    }

    private String summary(String key) {
        CharSequence summary = fragment().findPreference(key).getSummary();
        // A missing summary stays null; callers compare with expected.equals(...), so null simply
        // fails the match.
        return summary == null ? null : summary.toString();
    }

    private PreferenceFragment fragment() {
        return (PreferenceFragment) mController.get().getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
