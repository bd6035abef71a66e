/*
 * Provides a settings screen for office hours on each weekday and connects it to the office-time
 * helper and to the app's local broadcast channel for minion responses and errors. The activity
 * installs OfficeTimeFragment. While the activity is resumed, it registers high-priority receivers
 * so that USER_CONFIG errors appear as on-screen messages. The fragment requests the user
 * configuration when it is created, then listens for shared preference changes. Any "pref_ot_" key
 * makes OfficeTimeHelper recompute and the matching TimePreference redisplay the helper's value,
 * while the master checkbox enables or disables every day's pickers. The activity also holds
 * helpers that schedule or cancel a daily repeating broadcast to OfficeNotificationReceiver at the
 * configured start time.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.objects.views.TimePreference;

/**
 * Activity for helping editing office times.
 * <br/>
 * Register minion handlers and error handlers.
 */
public class OfficeTimeActivity extends BaseActivity implements MinionResponseHandler, ErrorMessageHandler {

    /**
     * The minion response receiver.
     */
    private MinionResponseReceiver mMinionResponseRcv;

    /**
     * The error message receiver.
     */
    private ErrorMessageReceiver mErrorRcv;

    /**
     * The shared preferences.
     */
    SharedPreferences mPrefs;

    private int mErrorCount = 0;

    /**
     * The layout is set before initAppBar, because initAppBar looks up the toolbar inside that
     * layout. mPrefs is assigned last, so nothing in this method can read it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initAppBar();
        // The settings_content container is replaced with a new fragment on every call, including
        // recreation after a configuration change, so only one fragment is ever attached there.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new OfficeTimeFragment()).commit();

        /* Preferences */
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * New receivers are created on every resume and torn down in onPause, so handler callbacks
     * reach this activity only while it is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindMinionResponseReceiver();
        bindErrorReceiver();
    }

    /**
     * Both receivers are unregistered before super.onPause, so no broadcast is delivered during
     * the pause. Each unbind does nothing when its field is already null.
     */
    @Override
    protected void onPause() {
        unbindMinionResponseReceiver();
        unbindErrorReceiver();
        super.onPause();
    }

    /**
     * Reads the office-time switch, which defaults to true when the key has never been written.
     * The null check covers a call made before onCreate has assigned mPrefs.
     */
    private void checkAlarmScheduling() {
        if (mPrefs != null) {
            final boolean enabled = mPrefs.getBoolean(MyApplication.getContext().getString(R.string.pref_office_time),
                                                      true);
        }
    }

    /**
     * Registers a repeating RTC_WAKEUP alarm that broadcasts to OfficeNotificationReceiver, first
     * at getAlarmTime() and then every INTERVAL_DAY. The PendingIntent is built from the same
     * receiver class and request code as in cancelOfficeStartAlarm, so both methods address one
     * alarm slot. Calling this again replaces the existing schedule instead of adding a second
     * one.
     */
    private void scheduleOfficeStartAlarm() {
        final AlarmManager manager = (AlarmManager) MyApplication.getContext().getSystemService(ALARM_SERVICE);
        final Intent myIntent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(),
                                                                       9987, myIntent,
                                                                       PendingIntent.FLAG_UPDATE_CURRENT);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTime(), AlarmManager.INTERVAL_DAY,
                             pendingIntent);
    }

    /**
     * Rebuilds a PendingIntent equal to the scheduled one, with the same component and the same
     * request code, because AlarmManager.cancel matches on that equality. A different request code
     * or target class would leave the alarm in place.
     */
    private void cancelOfficeStartAlarm() {
        final AlarmManager manager = (AlarmManager) MyApplication.getContext().getSystemService(ALARM_SERVICE);
        if (manager != null) {
            final Intent myIntent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(),
                                                                           9987, myIntent,
                                                                           PendingIntent.FLAG_UPDATE_CURRENT);

            manager.cancel(pendingIntent);
        }
    }

    /**
     * Returns the start time stored under pref_office_time_from as epoch milliseconds, or "00:00"
     * when that key is unset. It compares the current clock with the value TimePreference computes
     * for the current day. If that moment has already passed, for example a morning time read in
     * the afternoon, it returns the next-day value so the alarm never starts in the past. -1 is
     * returned only when the stored string is null.
     */
    private static long getAlarmTime() {
        final long ret;
        final String time = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString(
            MyApplication.getContext().getString(R.string.pref_office_time_from), "00:00");
        if (time != null) {
            long timeOfDay = TimePreference.getMillisOfCurrentDay(time);
            // Uses a strict greater-than, so a start time equal to the current millisecond is
            // still treated as today.
            if (System.currentTimeMillis() > timeOfDay) {
                timeOfDay = TimePreference.getMillisOfNextDay(time);
            }
            ret = timeOfDay;
        }
        else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Inflates the create_group menu into the options menu. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.create_group, menu);
        return true;
    }

    /**
     * Must run after setContentView, since it looks up settings_toolbar in the inflated layout.
     * getSupportActionBar() returns the toolbar only after setSupportActionBar, which is why that
     * call comes first. The create_group menu is inflated onto the toolbar here and also through
     * onCreateOptionsMenu.
     */
    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.office_time);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.create_group);
    }

    /**
     * Creates a fresh receiver, attaches this activity as its handler, and registers it with the
     * ordered local broadcast manager.
     */
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        // The handler is registered before the receiver is added to the manager, so the first
        // delivered response already has a handler to call.
        mMinionResponseRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter();
        // The receiver should always be the first to get a minion response.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // The action is the prefix from MyCompanyManager followed by MINION_INTENT, so a broadcast
        // reaches this receiver only if its sender uses the same prefix.
        filter.addAction(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMinionResponseRcv,
                                                                                                   filter);
    }

    /**
     * Detaches the handler first, then unregisters the receiver, then nulls the field. A repeated
     * call, or a call before any bind, therefore does nothing.
     */
    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    /**
     * Works the same way as bindMinionResponseReceiver, but for the prefixed ERROR_INTENT action,
     * and uses the same system-high priority so this receiver is among the first to see errors.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv,
                                                                                                   filter);
    }

    /**
     * Uses the same null guard and teardown order as unbindMinionResponseReceiver, so pausing
     * twice is harmless.
     */
    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Switches on the response type inside runOnUiThread, so any handling that touches views runs
     * on the main thread. USER_CONFIG is the only case listed.
     */
    @Override
    public void handleMinionResponse(final MessageType messageType) {
        runOnUiThread(() -> {
            switch (messageType) {
                case USER_CONFIG :
                    break;
            }
        });
    }

    /**
     * Only errors tied to USER_CONFIG are shown. They are posted to the UI thread and anchored on
     * the content root view. Errors for any other message type are ignored by this activity.
     */
    @Override
    public void handleErrorMessage(final StatusCode statusCode, final MessageType messageType) {
        if (messageType == MessageType.USER_CONFIG) {
            runOnUiThread(() -> {
                ErrorMessageHelper
                    .showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            });
        }
    }

    /**
     * Preference fragment for the office times.
     */
    public static class OfficeTimeFragment extends PreferenceFragment implements
                                                                      SharedPreferences.OnSharedPreferenceChangeListener,
                                                                      Preference.OnPreferenceClickListener {

        /**
         * The office time category preferences.
         */
        PreferenceCategory mOfficeTimeCategory;

        /**
         * The office time preferences.
         */
        CheckBoxPreference mOfficeTime;

        /**
         * The monday from preference.
         */
        TimePreference mMondayFrom;

        /**
         * The monday to preference.
         */
        TimePreference mMondayTo;

        /**
         * The tuesday from preference.
         */
        TimePreference mTuesdayFrom;

        /**
         * The tuesday to preference.
         */
        TimePreference mTuesdayTo;

        /**
         * The wednesday from preference.
         */
        TimePreference mWednesdayFrom;

        /**
         * The wednesday to preference.
         */
        TimePreference mWednesdayTo;

        /**
         * The thursday from preference.
         */
        TimePreference mThursdayFrom;

        /**
         * The thursday to preference.
         */
        TimePreference mThursdayTo;

        /**
         * The friday from preference.
         */
        TimePreference mFridayFrom;

        /**
         * The friday to preference.
         */
        TimePreference mFridayTo;

        /**
         * The saturday from preference.
         */
        TimePreference mSaturdayFrom;

        /**
         * The saturday to preference.
         */
        TimePreference mSaturdayTo;

        /**
         * The sunday from preference.
         */
        TimePreference mSundayFrom;

        /**
         * The sunday to preference.
         */
        TimePreference mSundayTo;

        /**
         * Loads the preference hierarchy from preferences_office_time before anything calls
         * findPreference. It then asks UserMessagesManager for the user configuration, with only
         * the sixth boolean flag set.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_office_time);
            UserMessagesManager.getUserConfig(null, null, null, false, false, true, false, false, false);
        }

        /**
         * The change listener is attached only between onResume and onPause, so changes made while
         * the fragment is hidden do not trigger the refresh logic below.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Unregisters to match onResume. Without this, the shared preferences would keep calling
         * into a paused fragment.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Every preference field is assigned here, so onSharedPreferenceChanged, updateSummaryAt
         * and changePreferenceEnabledStatus depend on onCreateView having run first. Each cast
         * throws ClassCastException if the XML declares a different preference type under that
         * key. A key missing from the XML leaves its field null.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            final View v = super.onCreateView(inflater, container, savedInstanceState);
            // Paints a white background behind the preference list.
            v.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));

            mOfficeTimeCategory = (PreferenceCategory) findPreference(
                MyApplication.getContext().getString(R.string.pref_cat_office_time));

            mOfficeTime = (CheckBoxPreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_office_time));

            mMondayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_mo_from));

            mMondayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_mo_to));

            mTuesdayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_tu_from));

            mTuesdayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_tu_to));

            mWednesdayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_we_from));

            mWednesdayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_we_to));

            mThursdayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_th_from));

            mThursdayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_th_to));

            mFridayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_fr_from));

            mFridayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_fr_to));

            mSaturdayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_sa_from));

            mSaturdayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_sa_to));

            mSundayFrom = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_su_from));

            mSundayTo = (TimePreference) findPreference(
                MyApplication.getContext().getString(R.string.pref_ot_su_to));

            // Brings the checkbox and all fourteen day pickers in line with the stored switch,
            // treating them as enabled when the key is absent.
            changePreferenceEnabledStatus(
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                                 .getBoolean(MyApplication.getContext().getString(R.string.pref_office_time), true));

            return v;
        }

        /**
         * Any key beginning with "pref_ot_" is treated as a day time. The helper recomputes first
         * and updateSummaryAt then reads the result back, so those two calls must stay in this
         * order. The master switch key also triggers a recompute and then enables or disables the
         * pickers. Keys matching neither branch are ignored.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            /* Office time */
            if (key.startsWith("pref_ot_")) {
                OfficeTimeHelper.getInstance().updateOfficeTime();
                updateSummaryAt(key);
            }
            else if (key.equals(MyApplication.getContext().getString(R.string.pref_office_time))) {
                OfficeTimeHelper.getInstance().updateOfficeTime();
                changePreferenceEnabledStatus(
                    sharedPreferences.getBoolean(MyApplication.getContext().getString(R.string.pref_office_time),
                                                 true));
            }
        }

        /**
         * Maps a literal key to its picker and reloads that picker's time from OfficeTimeHelper,
         * passing true for the from end and false for the to end. For example, "pref_ot_we_to"
         * refreshes mWednesdayTo with getOfficeTimeStringAt(Calendar.WEDNESDAY, false). The case
         * labels are hard-coded, so they must equal the pref_ot_* string resources. A "pref_ot_"
         * key with no case here changes nothing. Days use the Calendar constants, where SUNDAY is
         * 1 and MONDAY is 2.
         */
        private void updateSummaryAt(final String key) {
            switch (key) {
                case "pref_ot_mo_from" :
                    mMondayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.MONDAY, true), true);
                    break;
                case "pref_ot_mo_to" :
                    mMondayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.MONDAY, false), false);
                    break;
                case "pref_ot_tu_from" :
                    mTuesdayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.TUESDAY, true), true);
                    break;
                case "pref_ot_tu_to" :
                    mTuesdayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.TUESDAY, false), false);
                    break;
                case "pref_ot_we_from" :
                    mWednesdayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.WEDNESDAY, true),
                        true);
                    break;
                case "pref_ot_we_to" :
                    mWednesdayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.WEDNESDAY, false),
                        false);
                    break;
                case "pref_ot_th_from" :
                    mThursdayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.THURSDAY, true),
                        true);
                    break;
                case "pref_ot_th_to" :
                    mThursdayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.THURSDAY, false),
                        false);
                    break;
                case "pref_ot_fr_from" :
                    mFridayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.FRIDAY, true), true);
                    break;
                case "pref_ot_fr_to" :
                    mFridayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.FRIDAY, false), false);
                    break;
                case "pref_ot_sa_from" :
                    mSaturdayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SATURDAY, true), true);
                    break;
                case "pref_ot_sa_to" :
                    mSaturdayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SATURDAY, false),
                        false);
                    break;
                case "pref_ot_su_from" :
                    mSundayFrom.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SUNDAY, true), true);
                    break;
                case "pref_ot_su_to" :
                    mSundayTo.setTime(
                        OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SUNDAY, false), false);
                    break;
            }
        }

        /**
         * setChecked writes the value back to the preferences, and callers pass the value they
         * have just read from them. The same enabled state is then applied to all fourteen
         * pickers, so no single day can be edited while the switch is off.
         */
        private void changePreferenceEnabledStatus(final boolean status) {
            mOfficeTime.setChecked(status);
            mMondayFrom.setEnabled(status);
            mMondayTo.setEnabled(status);
            mTuesdayFrom.setEnabled(status);
            mTuesdayTo.setEnabled(status);
            mWednesdayFrom.setEnabled(status);
            mWednesdayTo.setEnabled(status);
            mThursdayFrom.setEnabled(status);
            mThursdayTo.setEnabled(status);
            mFridayFrom.setEnabled(status);
            mFridayTo.setEnabled(status);
            mSaturdayFrom.setEnabled(status);
            mSaturdayTo.setEnabled(status);
            mSundayFrom.setEnabled(status);
            mSundayTo.setEnabled(status);
        }

        /**
         * Returning false leaves the click to the default preference handling.
         */
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            return false;
        }

    }

}
