/*
 * Hosts the settings screen: a preference fragment builds the list of options, and the activity
 * runs the change-password dialog and a chained reload of basic account data through the app's
 * message managers. The reload starts by requesting all tags, and each response handler requests
 * the next item (my tags, users, own profile, then groups, news, opinions and pinboards). Each
 * response sets one of eleven received flags, which checkUpdateProgress weighs against the user's
 * feature switches to decide when loading is done. Responses and errors arrive through nine
 * broadcast receivers bound in onResume and unbound in onPause, so the chain advances only while
 * the screen is in the foreground. A shared error counter retries failed requests a bounded number
 * of times, and MyUserManager's currently-updating flag stops a second reload from starting while
 * one runs.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.MultiSelectPreference;
import team.uplink.app.ui.objects.views.TimePreference;

/**
 * Acts as the handler for every receiver it binds, so one instance collects tag, user, group,
 * news, opinion, pinboard, error and generic responses. It also watches the three password fields
 * of the change-password dialog as a TextWatcher. The nested fragment reaches the private dialog
 * and reload methods by casting its host activity to this class, so the fragment must be hosted
 * here.
 */
public class SettingsActivity extends BaseActivity implements MinionResponseHandler, UserProfileHandler, UsersHandler, MyGroupsHandler, MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler, ErrorMessageHandler, TextWatcher {

    /**
     * Counts retried failures across all reload request types together, not per type; it is reset
     * to 0 when a reload starts, when it finishes and when the retry limit is hit.
     */
    private int mErrorCount = 0;

    /**
     * Receivers are created fresh in each bind call and set back to null on unbind, so the null
     * checks in the unbind methods make a second unbind harmless.
     */
    private MinionResponseReceiver mMinionResponseRcv;
    private UserProfileReceiver mUserProfileReceiver;
    private UsersReceiver mUsersReceiver;
    private MyGroupsReceiver mMyGroupsRcv;
    private MyAdminPeerGroupsReceiver mMyAdminPeerGroupsRcv;
    private GetNewsReceiver mGetNewsReceiver;
    private OpinionsReceiver mOpinionsReceiver;
    private MyPinboardsReceiver mPinboardsReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * One flag per reload step, eleven in all; setProgressLoadingText counts the true ones against
     * a total of 11, and checkUpdateProgress treats a false flag as done when the matching feature
     * is switched off.
     */
    private boolean mMyUserReceived;
    private boolean mAllUsersReceived;
    private boolean mMyGroupsReceived;
    private boolean mMyAdminPeerGroupsReceived;
    private boolean mNewsReceived;
    private boolean mOpinionsReceived;
    private boolean mPinboardsReceived;
    private boolean mLikesReceived;
    private boolean mMyTagsReceived;
    private boolean mAllTagsReceived;
    private boolean mApplicationStatesReceived;
    /**
     * Guards against asking for admin peer groups twice, since both handleUserProfile and
     * handleMyGroups may send that request; loadBasicData clears it, but the completion branch of
     * checkUpdateProgress does not.
     */
    private boolean mMyAdminPeerGroupsRequested;

    private ProgressBar mProgressBar;
    /**
     * Shown and hidden together with the progress bar in every place that toggles it.
     */
    private View mProgressBarInterceptor;

    private TextView mProgressTv;
    /**
     * Positive dialog button, enabled by onTextChanged only while the three fields pass its
     * checks.
     */
    private View mChangePwPositiveView;
    private EditText mOldPwEt;
    private EditText mNewPwEt;
    /**
     * Set by onTextChanged when the input is valid; mOldPw doubles as the "input is valid" marker
     * read by the positive callback, while mNewPw is kept after sending so the CHANGE_PASSWORD
     * response can store it as the new token.
     */
    private String mOldPw;
    private String mNewPw;
    private EditText mValidatePwEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        initAppBar();

        // Replacing rather than adding the fragment means a recreated activity ends up with one
        // preference fragment in the container instead of stacking a second one.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new MyPreferenceFragment())
                .commit();

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        mProgressTv = findViewById(R.id.progress_tv);
    }

    /**
     * Binding here and unbinding in onPause pairs the nine receivers with the foreground period; a
     * response arriving while paused is not handled by this activity.
     */
    @Override
    protected void onResume() {

        super.onResume();

        bindMinionResponseReceiver();
        bindUsersReceiver();
        bindUserProfileReceiver();
        bindMyGroupsReceiver();
        bindMyAdminPeerGroupsReceiver();
        bindNewsReceiver();
        bindOpinionsReceiver();
        bindPinboardsReceiver();
        bindErrorReceiver();
    }

    /**
     * Leaving the screen cancels a running reload from this activity's point of view: receivers
     * are dropped, the progress UI is hidden and the shared updating flag is cleared so
     * loadBasicData can start again on return.
     */
    @Override
    protected void onPause() {

        unbindMinionResponseReceiver();
        unbindUsersReceiver();
        unbindUserProfileReceiver();
        unbindMyGroupsReceiver();
        unbindMyAdminPeerGroupsReceiver();
        unbindNewsReceiver();
        unbindOpinionsReceiver();
        unbindPinboardsReceiver();
        unbindErrorReceiver();
        // Without this reset, isCurrentlyUpdatingInfo would stay true after leaving mid-reload and
        // the guard in loadBasicData would block every later reload.
        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        mProgressTv.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.create_group, menu);

        return true;
    }

    private void initAppBar() {

        Toolbar toolbar = findViewById(R.id.settings_toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.inflateMenu(R.menu.create_group);
    }

    /**
     * Builds the dialog, then looks up its button and fields and stores them in activity fields,
     * because onTextChanged and the positive callback both work through those fields. The positive
     * button starts disabled and is switched on only by onTextChanged.
     */
    private void showChangePasswordDialog() {

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.change_password)
                .customView(R.layout.dialog_change_password, true)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((d, w) -> {

                    // mOldPw is non-null only after onTextChanged saw three fields of at least 6
                    // characters with the new and confirm entries equal, so this check repeats the
                    // validation result.
                    if (mOldPw != null && mNewPw != null) {

                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBarInterceptor.setVisibility(View.VISIBLE);
                        // The response arrives later through handleMinionResponse as
                        // CHANGE_PASSWORD, or as an error through handleErrorMessage, and both
                        // branches hide the progress bar shown just above.
                        UserMessagesManager.changePassword(null, mOldPw, mNewPw);
                        // Clearing the fields fires onTextChanged for each, which disables the
                        // button again; mNewPw is left set because the success branch needs it to
                        // update the stored token.
                        mOldPw = null;
                        mOldPwEt.setText("");
                        mNewPwEt.setText("");
                        mValidatePwEt.setText("");
                        mChangePwPositiveView.setEnabled(false);
                    }
                })
                .build();

        mChangePwPositiveView = dialog.getActionButton(DialogAction.POSITIVE);
        mChangePwPositiveView.setEnabled(false);
        mOldPwEt = (EditText) dialog.getCustomView().findViewById(R.id.old_password);
        mOldPwEt.addTextChangedListener(this);
        mNewPwEt = (EditText) dialog.getCustomView().findViewById(R.id.new_password);
        mNewPwEt.addTextChangedListener(this);
        mValidatePwEt = (EditText) dialog.getCustomView().findViewById(R.id.validate_password);
        mValidatePwEt.addTextChangedListener(this);
        TextView passwordInfo = (TextView) dialog.getCustomView().findViewById(R.id.password_info);
        // The minimum length 6 passed into the info text matches the length checks in
        // onTextChanged, so a change to one must be made in both.
        passwordInfo.setText(String.format(MyApplication.getContext().getString(R.string.password_info), 6));

        // When ThemeSingleton reports a widget color of 0 the accent color is used instead, so the
        // three fields are tinted the same either way.
        int widgetColor = ThemeSingleton.get().widgetColor;

        MDTintHelper.setTint(mOldPwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mNewPwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mValidatePwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);

        dialog.show();
    }

    /**
     * Starts the reload chain only when no reload is already marked as running in MyUserManager.
     * Only the first request is sent here; every later request is sent from a response handler, so
     * the order is tags, my tags, users, own profile, then the feature lists.
     */
    private void loadBasicData() {

        if (!MyUserManager.getInstance().isCurrentlyUpdatingInfo()) {

            MyUserManager.getInstance().setCurrentlyUpdatingInfo(true);
            // All received flags and the requested guard are cleared before the first request so
            // results from an earlier, abandoned reload cannot count toward this one.
            mErrorCount = 0;

            mAllTagsReceived = false;
            mMyTagsReceived = false;
            mMyUserReceived = false;
            mAllUsersReceived = false;
            mMyGroupsReceived = false;
            mMyAdminPeerGroupsReceived = false;
            mNewsReceived = false;
            mOpinionsReceived = false;
            mPinboardsReceived = false;
            mLikesReceived = false;
            mApplicationStatesReceived = false;
            mMyAdminPeerGroupsRequested = false;

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);
            // Shows 0 of 11 at the start; the same format string is refilled by
            // setProgressLoadingText as flags turn true.
            mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), 0, 11));
            mProgressTv.setVisibility(View.VISIBLE);

            TagsManager.getAllTags(null);
            if (MyUserManager.getInstance().areApplicationsEnabled()) {

                // Application states are requested alongside the tag chain rather than inside it,
                // so this response may arrive in any order relative to the others.
                ApplicationsManager.getApplicationStates(null);
            } else {

                // With applications switched off the step is counted as done right away;
                // checkUpdateProgress here just refreshes the progress text, since the other flags
                // are still false.
                mApplicationStatesReceived = true;
                checkUpdateProgress();
            }
        }
    }

    /**
     * Sets the title both through the licenses activity's static setter and as an intent extra
     * before starting it.
     */
    private void showOpenSourceLibraries() {

        OssLicensesMenuActivity.setActivityTitle(getString(R.string.open_source_libraries));

        Intent intent = new Intent(this, OssLicensesMenuActivity.class);
        intent.putExtra("title", getString(R.string.open_source_libraries));
        startActivity(intent);
    }

    /**
     * Static nested fragment, so it keeps no reference to an outer instance; it calls back into
     * the activity by casting getActivity(). Its fields hold the preferences found in
     * onCreateView, so later add/remove calls in onSharedPreferenceChanged can reinsert the same
     * objects after they were taken out of the category.
     */
    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        PreferenceCategory mNotificationsCategory;

        Preference mOfficeTime;

        ListPreference mNewsNotifications;
        ListPreference mOpinionsNotifications;
        ListPreference mPinboardsNotifications;

        Preference mNotifications;
        Preference mChatMessageNotifications;

        Preference mGeneralNotifications;
        Preference mNotificationSound;
        Preference mNotificationVibrate;
        Preference mNotificationFlashLight;

        Preference mToGroupSettings;
        Preference mToOpinionSettings;
        Preference mToNewsSettings;
        Preference mToPinboardsSettings;
        Preference mApplicationsNotifications;
        Preference mToApplicationsSettings;

        Preference mDownloadAudioSettings;

        MultiSelectPreference mOfficeWeekdays;

        /**
         * Reads the stored office start time (default "00:00") and returns its millisecond
         * timestamp for today, or for tomorrow when today's moment has already passed. For
         * example, a stored "08:00" read at 09:15 gives tomorrow 08:00, while read at 07:30 it
         * gives today 08:00. A null string yields -1.
         */
        private static long getAlarmTime() {

            long timeInMillis;
            String time = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString(MyApplication.getContext().getString(R.string.pref_office_time_from), "00:00");
            if (time != null) {

                long millisOfCurrentDay = TimePreference.getMillisOfCurrentDay(time);
                if (System.currentTimeMillis() > millisOfCurrentDay) {

                    timeInMillis = TimePreference.getMillisOfNextDay(time);
                } else {

                    timeInMillis = millisOfCurrentDay;
                }
            } else {

                timeInMillis = -1;
            }

            return timeInMillis;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
        }

        /**
         * Listening only while resumed keeps the listener from changing the preference tree while
         * the fragment is not in front.
         */
        @Override
        public void onResume() {

            super.onResume();

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {

            super.onPause();

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * All lookups and visibility decisions are made here after the base view exists, which
         * means the preference tree is rebuilt to match the current feature switches each time the
         * view is created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            v.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));

            // The office time entry opens a separate activity instead of editing a value inline;
            // the null check lets the XML leave it out.
            mOfficeTime = findPreference(MyApplication.getContext().getString(R.string.pref_office_time));
            if (mOfficeTime != null) {

                mOfficeTime.setOnPreferenceClickListener(preference -> {

                    startActivity(new Intent(getActivity(), OfficeTimeActivity.class));
                    return true;
                });
            }

            // The category and its children are looked up without null checks, so the preferences
            // XML must contain every key used below or this method throws.
            mNotificationsCategory = (PreferenceCategory) findPreference(MyApplication.getContext().getString(R.string.pref_cat_notifications));
            mNotifications = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications));
            mToGroupSettings = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_chat_settings));
            // Each "go to" entry opens the system notification settings; below Android O the click
            // does nothing and still reports the click as handled. The channel ID extra selects
            // one notification channel of the app's package, so the ID strings must match the IDs
            // the channels were created with.
            mToGroupSettings.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_chat_messages_id");
                    startActivity(intent);
                }

                return true;
            });

            mGeneralNotifications = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_notification_settings));
            mGeneralNotifications.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    startActivity(intent);
                }

                return true;
            });

            mToNewsSettings = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_news_settings));
            mToNewsSettings.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_news_id");
                    startActivity(intent);
                }

                return true;
            });

            mToOpinionSettings = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_opinion_settings));
            mToOpinionSettings.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_opinions_id");
                    startActivity(intent);
                }

                return true;
            });

            mToPinboardsSettings = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_pinboards_settings));
            mToPinboardsSettings.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_pinboards_id");
                    startActivity(intent);
                }

                return true;
            });

            mToApplicationsSettings = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_application_settings));
            mToApplicationsSettings.setOnPreferenceClickListener(preference -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_applications_id");
                    startActivity(intent);
                }

                return true;
            });

            mChatMessageNotifications = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications_chat_messages));

            mOpinionsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications_opinions));
            // Summary shows the stored value and is updated in the change listener; returning true
            // from the listener lets the new value be saved.
            mOpinionsNotifications.setSummary(mOpinionsNotifications.getValue());
            mOpinionsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {

                mOpinionsNotifications.setSummary((String) newValue);
                return true;
            });

            mNewsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications_news));
            mNewsNotifications.setSummary(mNewsNotifications.getValue());
            mNewsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {

                mNewsNotifications.setSummary((String) newValue);
                return true;
            });

            mPinboardsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications_pinboards));
            mPinboardsNotifications.setSummary(mPinboardsNotifications.getValue());
            mPinboardsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {

                mPinboardsNotifications.setSummary((String) newValue);
                return true;
            });

            mApplicationsNotifications = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_notifications_applications));

            mNotificationSound = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.prefs_sound));
            mNotificationVibrate = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_vibrate));
            mNotificationFlashLight = mNotificationsCategory.findPreference(MyApplication.getContext().getString(R.string.pref_flash_light));

            // On Android O and newer, per-feature links to the system channel settings replace the
            // in-app notification options, so every legacy entry is removed and only links for
            // enabled features are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mNotificationsCategory.addPreference(mGeneralNotifications);

                if (MyUserManager.getInstance().areChatsEnabled()) {

                    mNotificationsCategory.addPreference(mToGroupSettings);
                } else {

                    mNotificationsCategory.removePreference(mToGroupSettings);
                }
                if (MyUserManager.getInstance().areOpinionsEnabled()) {

                    mNotificationsCategory.addPreference(mToOpinionSettings);
                } else {

                    mNotificationsCategory.removePreference(mToOpinionSettings);
                }
                if (MyUserManager.getInstance().areNewsEnabled()) {

                    mNotificationsCategory.addPreference(mToNewsSettings);
                } else {

                    mNotificationsCategory.removePreference(mToNewsSettings);
                }
                if (MyUserManager.getInstance().arePinboardsEnabled()) {

                    mNotificationsCategory.addPreference(mToPinboardsSettings);
                } else {

                    mNotificationsCategory.removePreference(mToPinboardsSettings);
                }
                if (MyUserManager.getInstance().areApplicationsEnabled()) {

                    mNotificationsCategory.addPreference(mToApplicationsSettings);
                } else {

                    mNotificationsCategory.removePreference(mToApplicationsSettings);
                }

                mNotificationsCategory.removePreference(mNotifications);
                mNotificationsCategory.removePreference(mChatMessageNotifications);
                mNotificationsCategory.removePreference(mOpinionsNotifications);
                mNotificationsCategory.removePreference(mNewsNotifications);
                mNotificationsCategory.removePreference(mPinboardsNotifications);
                mNotificationsCategory.removePreference(mApplicationsNotifications);
                mNotificationsCategory.removePreference(mNotificationSound);
                mNotificationsCategory.removePreference(mNotificationVibrate);
                mNotificationsCategory.removePreference(mNotificationFlashLight);
            } else {

                // Below Android O the master notification switch stays visible, and the
                // per-feature lists plus sound, vibrate and flash options are shown only while
                // that switch is on (read with a default of true) and the feature is enabled.
                mNotificationsCategory.addPreference(mNotifications);
                mNotificationsCategory.removePreference(mGeneralNotifications);
                mNotificationsCategory.removePreference(mToGroupSettings);
                mNotificationsCategory.removePreference(mToOpinionSettings);
                mNotificationsCategory.removePreference(mToNewsSettings);
                mNotificationsCategory.removePreference(mToPinboardsSettings);
                mNotificationsCategory.removePreference(mToApplicationsSettings);

                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.pref_notifications), true)) {

                    if (MyUserManager.getInstance().areChatsEnabled()) {

                        mNotificationsCategory.addPreference(mChatMessageNotifications);
                    } else {

                        mNotificationsCategory.removePreference(mChatMessageNotifications);
                    }
                    if (MyUserManager.getInstance().areOpinionsEnabled()) {

                        mNotificationsCategory.addPreference(mOpinionsNotifications);
                    } else {

                        mNotificationsCategory.removePreference(mOpinionsNotifications);
                    }
                    if (MyUserManager.getInstance().areNewsEnabled()) {

                        mNotificationsCategory.addPreference(mNewsNotifications);
                    } else {

                        mNotificationsCategory.removePreference(mNewsNotifications);
                    }
                    if (MyUserManager.getInstance().arePinboardsEnabled()) {

                        mNotificationsCategory.addPreference(mPinboardsNotifications);
                    } else {

                        mNotificationsCategory.removePreference(mPinboardsNotifications);
                    }
                    if (MyUserManager.getInstance().areApplicationsEnabled()) {

                        mNotificationsCategory.addPreference(mApplicationsNotifications);
                    } else {

                        mNotificationsCategory.removePreference(mApplicationsNotifications);
                    }

                    mNotificationsCategory.addPreference(mNotificationSound);
                    mNotificationsCategory.addPreference(mNotificationVibrate);
                    mNotificationsCategory.addPreference(mNotificationFlashLight);
                } else {

                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);

                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                }
            }

            // Users who may not edit their password lose the whole password preference; otherwise
            // the change-password entry opens the dialog in the host activity.
            if (!MyUserManager.getInstance().isPasswordEditable()) {

                getPreferenceScreen().removePreference(findPreference(MyApplication.getContext().getString(R.string.password)));
            } else {

                if (findPreference(MyApplication.getContext().getString(R.string.prefs_change_pw)) != null) {
                    findPreference(MyApplication.getContext().getString(R.string.prefs_change_pw)).setOnPreferenceClickListener(preference -> {

                        ((SettingsActivity) getActivity()).showChangePasswordDialog();
                        return true;
                    });
                }
            }

            // The suggestions preference is taken off the screen in every case.
            getPreferenceScreen().removePreference(findPreference(MyApplication.getContext().getString(R.string.suggestions)));

            Preference loadBasicDataPreference = findPreference(MyApplication.getContext().getString(R.string.prefs_load_basic_data));
            if (loadBasicDataPreference != null) {
                // The reload runs in the host activity because the receivers, flags and progress
                // views live there.
                loadBasicDataPreference.setOnPreferenceClickListener(preference -> {

                    ((SettingsActivity) getActivity()).loadBasicData();
                    return true;
                });
            }

            Preference openSourceLibraries = findPreference(MyApplication.getContext().getString(R.string.prefs_open_source_libraries));
            if (openSourceLibraries != null) {

                openSourceLibraries.setOnPreferenceClickListener(preference -> {

                    ((SettingsActivity) getActivity()).showOpenSourceLibraries();
                    return true;
                });
            }

            // Version entry title is set from a fixed string literal in code.
            findPreference(MyApplication.getContext().getString(R.string.prefs_version)).setTitle("1.5.4-lakeside");

            findPreference(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically));

            // Terms entry is built in code and inserted at position 3 of the links category, but
            // only when that category exists in the XML.
            PreferenceCategory linksCategory = (PreferenceCategory) findPreference("pref_cat_links");
            Preference tacPreference = new Preference(MyApplication.getContext());
            if (linksCategory != null) {

                tacPreference.setTitle(getString(R.string.pref_custom_tac_text));
                tacPreference.setOnPreferenceClickListener(preference -> {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_custom_tac_link))));
                    return true;
                });

                addPreferenceAt(3, tacPreference, linksCategory);
            }

            return v;
        }

        /**
         * Places a preference at a given order by shifting the orders of the ones currently at
         * that index and after it up by one. For example, with five preferences and position 3,
         * the new one gets order 3, the preferences at indexes 3 and 4 get orders 4 and 5, and
         * indexes 0 to 2 keep theirs. With fewer than four preferences the loop does not run and
         * the new one just gets order 3.
         */
        private void addPreferenceAt(int position, Preference preference, PreferenceCategory category) {

            preference.setOrder(position);
            while(position < category.getPreferenceCount()) { // moves every following preference one place down
                Preference currentPreference = category.getPreference(position);
                currentPreference.setOrder(position + 1);
                position += 1;
            }
            category.addPreference(preference);
        }

        /**
         * Reacts to two keys: the master notification switch, which shows or hides the
         * notification options, and the remember-pin setting, which clears the stored anonymity
         * PIN and suggestions token.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals(MyApplication.getContext().getString(R.string.pref_notifications))) {

                // Turning the switch off removes both the channel-settings links and the legacy
                // options, whatever the Android version.
                if (!sharedPreferences.getBoolean(MyApplication.getContext().getString(R.string.pref_notifications), true)) {

                    mNotificationsCategory.removePreference(mToGroupSettings);
                    mNotificationsCategory.removePreference(mToOpinionSettings);
                    mNotificationsCategory.removePreference(mToNewsSettings);
                    mNotificationsCategory.removePreference(mToPinboardsSettings);
                    mNotificationsCategory.removePreference(mToApplicationsSettings);

                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);

                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                } else {

                    // Turning it back on restores options only below Android O, with the same
                    // per-feature rules as in onCreateView.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                        mNotificationsCategory.removePreference(mToGroupSettings);
                        mNotificationsCategory.removePreference(mToOpinionSettings);
                        mNotificationsCategory.removePreference(mToNewsSettings);
                        mNotificationsCategory.removePreference(mToPinboardsSettings);
                        mNotificationsCategory.removePreference(mToApplicationsSettings);

                        if (MyUserManager.getInstance().areChatsEnabled()) {

                            mNotificationsCategory.addPreference(mChatMessageNotifications);
                        } else {

                            mNotificationsCategory.removePreference(mChatMessageNotifications);
                        }
                        if (MyUserManager.getInstance().areOpinionsEnabled()) {

                            mNotificationsCategory.addPreference(mOpinionsNotifications);
                        } else {

                            mNotificationsCategory.removePreference(mOpinionsNotifications);
                        }
                        if (MyUserManager.getInstance().areNewsEnabled()) {

                            mNotificationsCategory.addPreference(mNewsNotifications);
                        } else {

                            mNotificationsCategory.removePreference(mNewsNotifications);
                        }
                        if (MyUserManager.getInstance().arePinboardsEnabled()) {

                            mNotificationsCategory.addPreference(mPinboardsNotifications);
                        } else {

                            mNotificationsCategory.removePreference(mPinboardsNotifications);
                        }
                        if (MyUserManager.getInstance().areApplicationsEnabled()) {

                            mNotificationsCategory.addPreference(mApplicationsNotifications);
                        } else {

                            mNotificationsCategory.removePreference(mApplicationsNotifications);
                        }

                        mNotificationsCategory.addPreference(mNotificationSound);
                        mNotificationsCategory.addPreference(mNotificationVibrate);
                        mNotificationsCategory.addPreference(mNotificationFlashLight);
                    }
                }
            } else if (key.equals(MyApplication.getContext().getString(R.string.prefs_remember_pin))) {

                // Both values are cleared whenever the remember-pin preference changes in either
                // direction.
                MyUserManager.getInstance().setAnonymityPin(null);
                MyUserManager.getInstance().setSuggestionsToken(null);
            }
        }

        /**
         * Schedules a daily repeating wake-up broadcast to OfficeNotificationReceiver starting at
         * getAlarmTime(); the interval 24 * 60 * 60 * 1000 is one day in milliseconds.
         */
        private void scheduleOfficeStartAlarm() {

            AlarmManager alarmManager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
            // Request code 9987 with the same receiver intent identifies this alarm, so
            // cancelOfficeStartAlarm must build an identical PendingIntent to match it.
            PendingIntent pending = PendingIntent.getBroadcast(MyApplication.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    getAlarmTime(),
                    24 * 60 * 60 * 1000,
                    pending);
        }

        /**
         * Cancels the alarm by rebuilding the same broadcast PendingIntent used when scheduling;
         * the AlarmManager lookup is null-checked here.
         */
        private void cancelOfficeStartAlarm() {

            AlarmManager alarmManager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {

                Intent intent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
                alarmManager.cancel(PendingIntent.getBroadcast(MyApplication.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    //
    // TextWatcher Interface
    //

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs after any change in any of the three password fields, since the same listener is
     * attached to all of them, and re-checks all fields together each time. For example, old
     * "secret1", new "abcdef" and confirm "abcdef" enable the button, while a 5-character new
     * password or a confirm of "abcdeg" disables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mOldPwEt.getText().length() >= 6 &&
                mNewPwEt.getText().length() >= 6 &&
                mValidatePwEt.getText().length() >= 6 &&
                mNewPwEt.getText().toString().equals(mValidatePwEt.getText().toString())) {

            mOldPw = mOldPwEt.getText().toString();
            mNewPw = mNewPwEt.getText().toString();
            mChangePwPositiveView.setEnabled(true);
        } else {

            // Only mOldPw is cleared; that is enough to block sending, because the positive
            // callback requires both values to be non-null.
            mOldPw = null;
            mChangePwPositiveView.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    //
    // Basic Update Functions
    //

    private void setProgressLoadingText() {

        // Counts the true received flags and shows the count against 11. For example, after all
        // tags, my tags and all users have arrived the text gets 3 and 11. Steps for disabled
        // features are set true by the handlers, so they count too.
        int progressCount = 0;
        if (mMyTagsReceived)
            progressCount++;
        if (mAllTagsReceived)
            progressCount++;
        if (mAllUsersReceived)
            progressCount++;
        if (mMyUserReceived)
            progressCount++;
        if (mMyGroupsReceived)
            progressCount++;
        if (mMyAdminPeerGroupsReceived)
            progressCount++;
        if (mNewsReceived)
            progressCount++;
        if (mOpinionsReceived)
            progressCount++;
        if (mPinboardsReceived)
            progressCount++;
        if (mLikesReceived)
            progressCount++;
        if (mApplicationStatesReceived)
            progressCount++;

        mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), progressCount, 11));
    }

    /**
     * Decides whether the reload is complete. Handlers call it from the main thread, where
     * runOnUiThread runs the block immediately; from another thread it would be posted to the main
     * thread.
     */
    private synchronized void checkUpdateProgress() {

        runOnUiThread(() -> {

            // A flag for an optional step may stay false when its feature is switched off. Likes
            // depend on the news switch, and admin peer groups depend on the peer-group switch. If
            // a required step never answers, the screen stays in the loading state until onPause
            // or the error limit clears it.
            if (mAllTagsReceived &&
                    mMyTagsReceived &&
                    mAllUsersReceived &&
                    mMyUserReceived &&
                    (mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled()) &&
                    (mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled()) &&
                    (mNewsReceived || !MyUserManager.getInstance().areNewsEnabled()) &&
                    (mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled()) &&
                    (mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled()) &&
                    (mLikesReceived || !MyUserManager.getInstance().areNewsEnabled()) &&
                    (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled())) {

                // Clearing the updating flag first lets loadBasicData start a new reload once this
                // one has been reported as done.
                MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                mErrorCount = 0;

                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                mProgressTv.setVisibility(View.GONE);

                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.basic_data_loaded));

                // Flags are reset after success so late duplicate responses start counting from
                // zero instead of finishing a reload that is no longer running.
                mAllTagsReceived = false;
                mMyTagsReceived = false;
                mMyUserReceived = false;
                mAllUsersReceived = false;
                mMyGroupsReceived = false;
                mMyAdminPeerGroupsReceived = false;
                mNewsReceived = false;
                mOpinionsReceived = false;
                mPinboardsReceived = false;
                mLikesReceived = false;
                mApplicationStatesReceived = false;
            } else
                setProgressLoadingText();
        });
    }

    //
    // UsersHandler Interface
    //

    /**
     * Handles the result of the UsersReceiver
     *
     * @param allUsers result of request
     */
    @Override
    public void handleUsers(final List<User> allUsers) {

        // Marks users as received, tells LoginHelper the users are loaded, then requests the
        // user's own profile, which is the next link of the chain.
        runOnUiThread(() -> {

            Log.i("all users", "all users -> true");

            mAllUsersReceived = true;
            checkUpdateProgress();

            LoginHelper.getInstance().setUsersLoaded();

            // after all users were loaded, init own user object

            UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
        });
    }

    //
    // UserProfileHandler Interface
    //

    @Override
    public void handleUserProfile(String userId, String company, Gender gender, long cityLatitudeSE, String city, Tag branch1, Tag branch2, List<Tag> favBranches, long cityLongitudeSE, String pictureURL, String position, JsonObject additionalSettings, UserState state) {

        // Only the arrival of the profile matters here; its fields are not read. It fans out the
        // remaining requests according to the feature switches and marks each skipped step as
        // received so checkUpdateProgress can finish without it.
        runOnUiThread(() -> {

            Log.i("my user", "my user -> true");

            mMyUserReceived = true;

            // request my groups

            if (MyUserManager.getInstance().areChatsEnabled()) {

                // When peer groups are enabled, the admin peer group request is sent here and
                // recorded in mMyAdminPeerGroupsRequested so handleMyGroups does not send it a
                // second time.
                GroupsManager.getMyGroups(null);

                if (MyUserManager.getInstance().arePeerGroupsEnabled()) {

                    mMyAdminPeerGroupsRequested = true;
                    GroupsManager.getMyAdminPeerGroups(null);
                } else {

                    mMyAdminPeerGroupsReceived = true;
                }
            } else {

                // set both group request values to true to move on

                mMyGroupsReceived = true;
                // With chats off both group steps count as done, including admin peer groups,
                // whatever the peer-group switch says.
                mMyAdminPeerGroupsReceived = true;
            }

            // get news

            if (MyUserManager.getInstance().areNewsEnabled()) {

                // The retry branch in handleErrorMessage sends the same arguments for news and
                // opinions, so a retry repeats this exact request.
                NewsManager.getNews(null, 4102358400000000L, null);
            } else {

                mNewsReceived = true;
            }


            // get opinions

            if (MyUserManager.getInstance().areOpinionsEnabled()) {

                OpinionsManager.getOpinions(null, 4102358400000000L, null);
            } else {

                mOpinionsReceived = true;
            }

            // get pinboards

            if (MyUserManager.getInstance().arePinboardsEnabled()) {

                PinboardsManager.getMyPinboards(null);
            } else {

                mPinboardsReceived = true;
            }

            // The broker secret request has no received flag, so its response does not affect when
            // the reload counts as complete.
            MyMessageManager.getInstance().getBrokerSecret(null);

            // Runs once after all requests were sent so that steps skipped just above are
            // reflected in the progress text or can finish the reload.
            checkUpdateProgress();
        });
    }

    //
    // MyGroupsHandler Interface
    //

    @Override
    public void handleMyGroups(final List<Group> myGroups) {

        // Marks groups as received, then asks for admin peer groups only if peer groups are
        // enabled and the request has not gone out already.
        runOnUiThread(() -> {

            Log.i("myGroups", "myGroups -> true");

            mMyGroupsReceived = true;
            checkUpdateProgress();

            // request my peer groups

            if (MyUserManager.getInstance().arePeerGroupsEnabled() && !mMyAdminPeerGroupsRequested) {

                mMyAdminPeerGroupsRequested = true;
                GroupsManager.getMyAdminPeerGroups(null);
            }
        });
    }

    //
    // MyAdminPeerGroupsHandler Interface
    //

    @Override
    public void handleMyAdminPeerGroups(final List<Group> adminPeers) {

        // The news, opinions and pinboards handlers below follow the same pattern as this one:
        // each sets its flag on the main thread and re-checks progress, ignoring the delivered
        // data.
        runOnUiThread(() -> {

            Log.i("myAdminPeerGroups", "myAdminPeerGroups -> true");

            mMyAdminPeerGroupsReceived = true;
            checkUpdateProgress();
        });
    }

    //
    // GetNewsHandler Interface
    //

    @Override
    public void handleGetNews() {

        runOnUiThread(() -> {

            Log.i("news", "news -> true");

            mNewsReceived = true;
            checkUpdateProgress();
        });
    }

    //
    // OpinionsHandler Interface
    //

    @Override
    public void handleOpinions(final List<BaseOpinion> opinions) {

        runOnUiThread(() -> {

            Log.i("opinions", "opinions -> true");

            mOpinionsReceived = true;
            checkUpdateProgress();
        });
    }

    //
    // MyPinboardsHandler Interface
    //

    @Override
    public void handleMyPinboards(final List<Pinboard> pinboards) {

        runOnUiThread(() -> {

            Log.i("pinboards", "pinboards -> true");

            mPinboardsReceived = true;
            checkUpdateProgress();
        });
    }

    //
    // Receivers
    //

    private void bindMinionResponseReceiver() {

        // Each bind method builds a receiver, registers this activity as its handler and registers
        // it for an action made from the company prefix plus a fixed suffix, so the action strings
        // must match those used by the senders. Priority 1000 orders this receiver relative to
        // others registered on the same action through the order-enabled local broadcast manager.
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);

        IntentFilter minionResponseFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        minionResponseFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMinionResponseRcv, minionResponseFilter);
    }

    /**
     * Removes the handler before unregistering and nulls the field, matching the bind step in
     * reverse.
     */
    private void unbindMinionResponseReceiver() {

        if (mMinionResponseRcv != null) {

            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    private void bindUsersReceiver() {

        mUsersReceiver = new UsersReceiver();
        mUsersReceiver.registerHandler(this);

        IntentFilter usersFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        usersFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUsersReceiver, usersFilter);
    }

    private void unbindUsersReceiver() {

        if (mUsersReceiver != null) {

            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    private void bindUserProfileReceiver() {

        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);

        IntentFilter userProfileFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        userProfileFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, userProfileFilter);
    }

    private void unbindUserProfileReceiver() {

        if (mUserProfileReceiver != null) {

            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    private void bindMyGroupsReceiver() {

        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);

        IntentFilter myGroupsFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        myGroupsFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyGroupsRcv, myGroupsFilter);
    }

    private void unbindMyGroupsReceiver() {

        if (mMyGroupsRcv != null) {

            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyGroupsRcv);
            mMyGroupsRcv = null;
        }
    }

    private void bindMyAdminPeerGroupsReceiver() {

        mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
        mMyAdminPeerGroupsRcv.registerHandler(this);

        IntentFilter myAdminPeerGroupsFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        myAdminPeerGroupsFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyAdminPeerGroupsRcv, myAdminPeerGroupsFilter);
    }

    private void unbindMyAdminPeerGroupsReceiver() {

        if (mMyAdminPeerGroupsRcv != null) {

            mMyAdminPeerGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyAdminPeerGroupsRcv);
            mMyAdminPeerGroupsRcv = null;
        }
    }

    private void bindNewsReceiver() {

        mGetNewsReceiver = new GetNewsReceiver();
        mGetNewsReceiver.registerHandler(this);

        IntentFilter newNewsFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        newNewsFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsReceiver, newNewsFilter);
    }

    private void unbindNewsReceiver() {

        if (mGetNewsReceiver != null) {

            mGetNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsReceiver);
            mGetNewsReceiver = null;
        }
    }

    private void bindOpinionsReceiver() {

        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);

        IntentFilter opinionsFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        opinionsFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mOpinionsReceiver, opinionsFilter);
    }

    private void unbindOpinionsReceiver() {

        if (mOpinionsReceiver != null) {

            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mOpinionsReceiver);
            mOpinionsReceiver = null;
        }
    }

    private void bindPinboardsReceiver() {

        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);

        IntentFilter pinboardsFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        pinboardsFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mPinboardsReceiver, pinboardsFilter);
    }

    private void unbindPinboardsReceiver() {

        if (mPinboardsReceiver != null) {

            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mPinboardsReceiver);
            mPinboardsReceiver = null;
        }
    }

    private void bindErrorReceiver() {

        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter errorFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, errorFilter);
    }

    private void unbindErrorReceiver() {

        if (mErrorRcv != null) {

            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    //
    // MinionResponseHandler Interface
    //

    @Override
    public void handleMinionResponse(final MessageType type) {

        // Dispatches generic responses by message type. Tag responses continue the chain, so
        // ALL_TAGS leads to MY_TAGS, which leads to the users request. Likes and application
        // states only set their flags, and CHANGE_PASSWORD finishes the password flow; other types
        // are ignored.
        runOnUiThread(() -> {

            switch (type) {

                case ALL_TAGS:

                    Log.i("all Tags", "allTags -> true");

                    mAllTagsReceived = true;
                    checkUpdateProgress();

                    // The ALL_TAGS response tells LoginHelper tags are loaded and asks for my tags
                    // only if they have not arrived yet, so a repeated ALL_TAGS response in the
                    // same reload does not request them again.
                    LoginHelper.getInstance().setTagsLoaded();

                    // my tags have not been received yet, request them first

                    if (!mMyTagsReceived) {

                        TagsManager.getMyTags(null);
                    }

                    break;

                case MY_TAGS:

                    Log.i("my Tags", "myTags -> true");

                    mMyTagsReceived = true;
                    checkUpdateProgress();

                    // all users have not been received yet, request them

                    if (!mAllUsersReceived) {

                        // The users request is skipped when users already arrived, so a repeated
                        // MY_TAGS response does not restart that part of the chain.
                        UserMessagesManager.getUsers(null, null);
                    }

                    break;

                case NEWS_LIKES:

                    Log.i("news likes", "news likes -> true");

                    mLikesReceived = true;
                    checkUpdateProgress();

                    break;

                case GET_APPLICATION_STATES:

                    Log.i("application states", "application states -> true");

                    mApplicationStatesReceived = true;
                    checkUpdateProgress();

                    break;

                case CHANGE_PASSWORD:

                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);

                    // The new password entered in the dialog becomes the stored token, and mNewPw
                    // is cleared right after so it is not kept in memory.
                    MyUserManager.getInstance().setToken(mNewPw);
                    mNewPw = null;

                    // The message service is disconnected and started again after the token
                    // change, so the connection is opened afresh.
                    MqttServiceDelegate.disconnect(this);
                    MqttServiceDelegate.startService(this);

                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.password_changed));

                    break;

                default:

                    break;
            }
        });
    }

    //
    // ErrorMessageHandler Interface
    //

    @Override
    public void handleErrorMessage(final StatusCode statusCode, final MessageType type) {

        // Password errors are only shown to the user, with the progress hidden; they do not touch
        // mErrorCount. Every other error type is either retried or, after the limit, ends the
        // reload.
        if (type == MessageType.CHANGE_PASSWORD) {

            runOnUiThread(() -> {

                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, type);
                // hide the progressbar after the failed request
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
            });
        } else {

            // retry failed requests a limited number of times
            if (mErrorCount < 10) {

                // While mErrorCount is below 10, a failed request is sent again with its original
                // arguments and the counter goes up. The counter is shared, so the tenth retry can
                // be for any mix of types, and the error after it takes the give-up branch. Types
                // not listed do nothing and leave the counter unchanged. This branch does not
                // switch to the main thread before sending.
                switch (type) {

                    case ALL_TAGS:

                        mErrorCount++;
                        TagsManager.getAllTags(null);
                        break;

                    case MY_TAGS:

                        mErrorCount++;
                        TagsManager.getMyTags(null);
                        break;

                    case USERS:

                        mErrorCount++;
                        UserMessagesManager.getUsers(null, null);
                        break;

                    case USER_PROFILE:

                        mErrorCount++;
                        UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
                        break;

                    case GROUPS:

                        mErrorCount++;
                        GroupsManager.getMyGroups(null);
                        break;

                    case ADMIN_PEER_GROUPS:

                        mErrorCount++;
                        GroupsManager.getMyAdminPeerGroups(null);
                        break;

                    case GET_NEWS:

                        mErrorCount++;
                        NewsManager.getNews(null, 4102358400000000L, null);
                        break;

                    case NEWS_LIKES:

                        mErrorCount++;
                        NewsManager.getLikes(null);
                        break;

                    case OPINIONS:

                        mErrorCount++;
                        OpinionsManager.getOpinions(null, 4102358400000000L, null);
                        break;

                    case MY_PINBOARDS:

                        mErrorCount++;
                        PinboardsManager.getMyPinboards(null);
                        break;

                    case GET_APPLICATION_STATES:

                        mErrorCount++;
                        ApplicationsManager.getApplicationStates(null);
                        break;
                }
            } else {

                // After the limit, a reload error hides the progress UI, shows the error, clears
                // the updating flag and resets the counter so a later reload starts with the full
                // retry budget; the received flags are left for loadBasicData to clear.
                switch (type) {

                    case ALL_TAGS:

                    case MY_TAGS:

                    case USERS:

                    case USER_PROFILE:

                    case GROUPS:

                    case ADMIN_PEER_GROUPS:

                    case GET_NEWS:

                    case NEWS_LIKES:

                    case OPINIONS:

                    case MY_PINBOARDS:

                    case GET_APPLICATION_STATES:

                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, type);
                        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                        mErrorCount = 0;

                        break;
                }
            }
        }
    }
}
