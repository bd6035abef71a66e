/*
 * Drives sign-in: it takes a user id and password, stores them as the session credentials, starts
 * and binds the MQTT service, and then works through a chain of server requests. Replies come back
 * as local broadcasts to the handler interfaces this activity implements. Each reply sets a
 * received flag and usually sends the next request: all tags, my tags, users, my profile, then
 * groups, peer groups, news with likes, opinions, pinboards and application states as features
 * allow. checkUpdateProgress moves on once every flag the enabled features need is set, opening a
 * forced password change when the profile's change time is not positive and MainActivity
 * otherwise. Failed requests are retried against one shared error counter. Leaving the screen,
 * cancelling the dialog or running out of retries aborts the login by deleting the stored user,
 * disconnecting and resetting the flags.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import de.cketti.mailto.EmailIntentBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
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
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.register.ConnectionStatusReceiver;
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
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Implements one handler interface for each broadcast receiver it registers, plus OnClickListener
 * for the OK button and TextWatcher for the three password fields of the change dialog.
 */
@SuppressWarnings("ConstantConditions")
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, MinionResponseHandler, UserProfileHandler, UsersHandler,
        MyGroupsHandler, MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler, ErrorMessageHandler, TextWatcher {
    /**
     * Cap on retries of failed data requests, counted across all request types together in
     * mErrorCount. It also forms the progress total: MAX_RETRIES + 1 = 11, the same as the eleven
     * received flags that setProgressLoadingText counts.
     */
    public static final int MAX_RETRIES = 10;

    /**
     * Starts true in onCreate and becomes false only when the fetched profile has a positive
     * change time. While it is true, finishing the data load opens the password change dialog
     * instead of starting MainActivity.
     */
    private boolean mIsFirstLogin;
    private EditText mUserNameEt;
    private EditText mCompanyEt;
    private EditText mPwEt;
    private EditText mOldPwEt;
    private EditText mNewPwEt;
    private EditText mValidatePwEt;
    private CheckBox mTacCheckbox;
    private CheckBox mCustomCheckbox;
    TextView mCustomCheckboxTv;
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private TextView mProgressTv;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. The unbind methods
     * null them, and loginUser tests mMinionResponseRcv to decide whether the whole set still
     * needs binding.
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
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Set only by the connection callbacks, not by bindService, so onPause unbinds only after
     * onServiceConnected has run.
     */
    private boolean mServiceBound;
    /**
     * True from an accepted OK tap until the login completes, is aborted or fails. It blocks
     * repeat taps in onClick, filters pinboard replies and CONNECT errors, and tells onPause
     * whether to abort.
     */
    private boolean mLoggingIn;

    /**
     * One flag per reply in the load chain. resetValues clears all eleven. checkUpdateProgress
     * always needs the first four and needs the rest only when their feature is enabled, while
     * setProgressLoadingText counts them for the progress text.
     */
    private boolean mApplicationStatesReceived;
    private boolean mLikesReceived;
    private boolean mAllTagsReceived;
    private boolean mMyTagsReceived;
    private boolean mMyUserReceived;
    private boolean mAllUsersReceived;
    private boolean mMyGroupsReceived;
    private boolean mMyAdminPeerGroupsReceived;
    private boolean mNewsReceived;
    private boolean mOpinionsReceived;
    private boolean mPinboardsReceived;

    /**
     * Password pair taken from the change dialog by onTextChanged. mOldPw is nulled whenever the
     * input is invalid, so it doubles as the valid-pair signal for the dialog's positive action.
     * mNewPw is kept until the CHANGE_PASSWORD reply stores it as the new token.
     */
    private String mOldPw;
    private String mNewPw;
    /**
     * Trimmed, lower-cased id from the last loginUser call, reused to re-request the profile after
     * a USER_PROFILE error.
     */
    private String mUserId;
    private String mCompany;

    private View mChangePwPositiveView;
    private MqttService mMqttService;
    /**
     * Tracks the binding to MqttService. The cast to LocalBinder in onServiceConnected depends on
     * the service returning that binder type from within this process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the connection to the service is lost, not when
            // unbindService is called. Clearing the flag here makes onPause skip its unbind.
            mServiceBound = false;
            mMqttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mServiceBound = true;
            MqttService.LocalBinder binder = (MqttService.LocalBinder) service;
            mMqttService = (MqttService) binder.getService();
        }
    };

    /**
     * Shared by every retried request type, so ten failures spread over different requests use up
     * the budget just as ten failures of one kind would. Only resetValues sets it back to 0.
     */
    private int mErrorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets follow the sensor and phones are locked to portrait. onConfigurationChanged
        // repeats the same choice.
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_login);

        mUserNameEt = findViewById(R.id.input_userid_et);
        // Prefills the id field when the user manager still holds an id, so only the password
        // needs typing.
        String userId = MyUserManager.getInstance().getUserId();
        if (userId != null) {
            mUserNameEt.setText(userId);
        }
        mCompanyEt = findViewById(R.id.input_company_et);
        mPwEt = findViewById(R.id.input_password_et);
        Button okBtn = findViewById(R.id.login_ok_btn);
        okBtn.setOnClickListener(this);

        mTacCheckbox = findViewById(R.id.tac_checkbox);
        // The terms box starts unchecked on each creation, so onClick refuses a login until it is
        // ticked again.
        mTacCheckbox.setChecked(false);
        // make the links in the text views clickable
        TextView tvSeeTerms = findViewById(R.id.tac_tv);
        tvSeeTerms.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tvPrivacy = findViewById(R.id.privacy_policy_tv);
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // The second, custom checkbox is forced visible. onClick requires it to be checked as well
        // as the terms box.
        findViewById(R.id.custom_checkbox_ll).setVisibility(View.VISIBLE);
        setCustomCheckbox();
        mCustomCheckboxTv = findViewById(R.id.custom_checkbox_tv);
        mCustomCheckboxTv.setMovementMethod(LinkMovementMethod.getInstance());

        mProgressBar = findViewById(R.id.login_progress_bar);
        mProgressBarInterceptor = findViewById(R.id.login_progress_bar_interceptor);
        mProgressTv = findViewById(R.id.login_progress_tv);
        mIsFirstLogin = true;
    }

    /**
     * Takes a View so it can act as a layout click handler; the view itself is not read. Opens a
     * mail composer whose subject is prefixed with the company name and whose body is prefilled;
     * no recipient is set here.
     */
    public void sendForgotPasswordEmail(final View view) {
        EmailIntentBuilder.from(this)
                .subject(MyCompanyManager.getInstance().getName() + ": " + getString(R.string.forgot_pw_subject))
                .body(getString(R.string.forgot_pw_text))
                .start();
    }

    private void setCustomCheckbox() {
        mCustomCheckbox = findViewById(R.id.custom_checkbox);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a login in flight only while the MQTT connection is still up: the receivers are
        // registered again and the chain restarts from the all-tags request. If the connection has
        // dropped, the login is dropped too and only the progress overlay is hidden.
        if (mLoggingIn) {
            if (MyUserManager.getInstance().isConnected()) {
                // bind receivers
                bindMinionResponseReceiver();
                bindUsersReceiver();
                bindUserProfileReceiver();
                bindMyGroupsReceiver();
                bindMyAdminPeerGroupsReceiver();
                bindNewsReceiver();
                bindOpinionsReceiver();
                bindPinboardsReceiver();
                bindErrorReceiver();
                // The progress text reflects whichever flags are still set, since nothing on this
                // path resets them.
                setProgressLoadingText();
                // get all tags
                TagsManager.getAllTags(null);
            } else {
                mLoggingIn = false;
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                mProgressTv.setVisibility(View.GONE);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
        }

        // Runs once on a Timer thread after 100 ms. The task cancels the timer first so its thread
        // ends after this run, and the service is started and bound only if the application is
        // still in the foreground by then.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (MyApplication.isInForeground()) {
                    MqttServiceDelegate.startService(MyApplication.getContext());
                    bindService(new Intent(LoginActivity.this , MqttService.class),
                            mConnection, BIND_AUTO_CREATE);
                }
            }
        }, 100);
    }

    /**
     * Receivers are dropped on every pause because they hold this activity as their handler. A
     * login still in progress is aborted outright: the password field, the stored user and the
     * MQTT connection are cleared and the flags reset, so returning starts from a blank form.
     */
    @Override
    protected void onPause() {
        // unbind receivers
        unbindMinionResponseReceiver();
        unbindUsersReceiver();
        unbindUserProfileReceiver();
        unbindMyGroupsReceiver();
        unbindMyAdminPeerGroupsReceiver();
        unbindNewsReceiver();
        unbindOpinionsReceiver();
        unbindPinboardsReceiver();
        unbindErrorReceiver();

        if (mLoggingIn) {
            //stop the ProgressBar
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
            //clear the password field
            mPwEt.setText("");
            //remove the stored user
            MyUserManager.getInstance().deleteMyUser();
            //disconnect the MQTT service
            MqttServiceDelegate.disconnect(MyApplication.getContext());
            //reset the loading state
            resetValues();
            mLoggingIn = false;
        }

        // Unbinds only after the connection callback has marked the service bound, so
        // unbindService is never called for a binding that has not connected.
        if(mServiceBound){
            unbindService(mConnection);
            mServiceBound = false;
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        // Refuses taps while a login runs. Otherwise both checkboxes must be ticked before
        // anything is sent.
        if (mLoggingIn) {
            Toast.makeText(LoginActivity.this, R.string.already_registered_or_logging_in, Toast.LENGTH_SHORT).show();
        } else if (!mTacCheckbox.isChecked() || !mCustomCheckbox.isChecked()) {
            Toaster.showToastLong(findViewById(android.R.id.content), R.string.tac_not_accepted);
        } else {
            // mLoggingIn is set before loginUser, so a second tap is refused while the keyboard
            // closes and the service starts. loginUser clears it again if the password is empty.
            mLoggingIn = true;

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);

            //start ProgressBar
            mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), 0, MAX_RETRIES + 1));
            mProgressTv.setVisibility(View.VISIBLE);

            loginUser(mUserNameEt.getText().toString(), mCompanyEt.getText().toString(), mPwEt.getText().toString());
        }
    }

    /**
     * Stores the credentials in MyUserManager, then starts and binds MqttService. The outcome
     * arrives later as a TOKEN minion response or a CONNECT error. The id is trimmed and
     * lower-cased, so "  User7 " becomes "user7", while the password is stored exactly as typed.
     * An empty password shows an invalid-parameters error and never touches the service.
     */
    private void loginUser(String userId, String company, String pw) {
        //close soft keyboard
        closeSoftKeyboard();

        //trim and lowercase userId
        mUserId = userId.trim().toLowerCase();

        if (pw.length() > 0) {
            mLoggingIn = true;
            MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

            // bind receivers, unless a failed attempt before this one left them bound
            if (mMinionResponseRcv == null) {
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

            //store the credentials
            MyUserManager.getInstance().setUserId(mUserId);
            MyUserManager.getInstance().setToken(pw);

            // The service is started through the delegate and then bound; mMqttService is filled
            // once onServiceConnected runs.
            MqttServiceDelegate.startService(this);
            bindService(new Intent(this, MqttService.class), mConnection, BIND_AUTO_CREATE);
        } else {
            // Reports an empty password as an invalid-parameter CONNECT error, the same message
            // type that connection failures use.
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.INVALID_PARAMS, MessageType.CONNECT);

            mPwEt.setText("");
            mLoggingIn = false;

            //stop ProgressBar
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the forced first-login password dialog. The positive button starts disabled and only
     * onTextChanged enables it. Its action sends the change request, and the result comes back as
     * a CHANGE_PASSWORD reply or error. Cancelling aborts the whole login the same way onPause
     * does.
     */
    private void showChangePasswordDialog() {
        final MaterialDialog changePasswordDialog = new MaterialDialog.Builder(this)
                .title(R.string.first_login)
                .customView(R.layout.dialog_pw_change_prompt, true)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    // A non-null mOldPw means onTextChanged last saw a valid pair. After sending,
                    // mOldPw is nulled and the fields cleared, so a second tap cannot send the
                    // request again.
                    if (mOldPw != null && mNewPw != null) {
                        // send pw change message
                        UserMessagesManager.changePassword(null, mOldPw, mNewPw);
                        //reset pws
                        mOldPw = null;
                        mOldPwEt.setText("");
                        mNewPwEt.setText("");
                        mValidatePwEt.setText("");
                        //disable change pw button
                        mChangePwPositiveView.setEnabled(false);
                    }
                })
                .onNegative((dialog, which) -> {
                    //stop ProgressBar
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                    mProgressTv.setVisibility(View.GONE);
                    //clear the password field
                    mPwEt.setText("");
                    //remove the stored user
                    MyUserManager.getInstance().deleteMyUser();
                    //disconnect the MQTT service
                    MqttServiceDelegate.disconnect(MyApplication.getContext());
                    //reset the loading state
                    resetValues();
                    mLoggingIn = false;
                })
                .build();

        // get the action button view
        mChangePwPositiveView = changePasswordDialog.getActionButton(DialogAction.POSITIVE);
        mChangePwPositiveView.setEnabled(false);
        // get the custom views
        mOldPwEt = changePasswordDialog.getCustomView().findViewById(R.id.old_password);
        mOldPwEt.addTextChangedListener(this);
        mNewPwEt = changePasswordDialog.getCustomView().findViewById(R.id.new_password);
        mNewPwEt.addTextChangedListener(this);
        mValidatePwEt = changePasswordDialog.getCustomView().findViewById(R.id.validate_password);
        mValidatePwEt.addTextChangedListener(this);
        // set info text
        TextView tvPwInfo = changePasswordDialog.getCustomView().findViewById(R.id.password_info);
        // The 6 fills in the minimum length shown in the info text and matches the length check in
        // onTextChanged.
        tvPwInfo.setText(String.format(MyApplication.getContext().getString(R.string.password_info), 6));

        // Falls back to the app accent colour when the dialog theme's widget colour is 0.
        int color = ThemeSingleton.get().widgetColor;
        if (color == 0) {
            color = ContextCompat.getColor(MyApplication.getContext(), R.color.accent);
        }
        MDTintHelper.setTint(mOldPwEt, color);
        MDTintHelper.setTint(mNewPwEt, color);
        MDTintHelper.setTint(mValidatePwEt, color);

        changePasswordDialog.show();
    }

    /**
     * Returns the load chain to its start: all eleven flags become false, the progress text goes
     * back to 0, and the retry budget is restored. mIsFirstLogin and the password pair are not
     * touched.
     */
    private void resetValues() {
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
        setProgressLoadingText();
        mErrorCount = 0;
    }

    /**
     * Hides the keyboard for whichever view has focus. With no focused view or no input manager it
     * does nothing.
     */
    private void closeSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_group, menu);

        final ActionBar aab = getSupportActionBar();
        aab.setTitle(R.string.login);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The home/up arrow acts like Back, which here just finishes the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishing leads to onPause, which aborts any login in progress; nothing else is cleaned
        // up here.
        finish();
    }

    /**
     * Progress
     */
    private void setProgressLoadingText() {
        // Counts the received flags no matter which features are enabled. Flags of features that
        // are off are set true by the code that skips them, in handleUserProfile and the TOKEN
        // case, so they count too. Example: all tags, my tags and all users received gives 3 out
        // of MAX_RETRIES + 1 = 11.
        int loadingState = 0;
        if (mMyTagsReceived) {
            loadingState++;
        }
        if (mAllTagsReceived) {
            loadingState++;
        }
        if (mAllUsersReceived) {
            loadingState++;
        }
        if (mMyUserReceived) {
            loadingState++;
        }
        if (mMyGroupsReceived) {
            loadingState++;
        }
        if (mMyAdminPeerGroupsReceived) {
            loadingState++;
        }
        if (mNewsReceived) {
            loadingState++;
        }
        if (mOpinionsReceived) {
            loadingState++;
        }
        if (mPinboardsReceived) {
            loadingState++;
        }
        if (mLikesReceived) {
            loadingState++;
        }
        if (mApplicationStatesReceived) {
            loadingState++;
        }
        mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), loadingState, MAX_RETRIES + 1));
    }

    /**
     * The lock only covers posting the runnable; the check runs on the UI thread, where the
     * handlers also set their flags. Each optional reply is needed only when its feature is on,
     * and likes follow the news switch. Example: with news off, neither news nor likes are
     * awaited.
     */
    private synchronized void checkUpdateProgress() {
        runOnUiThread(() -> {
            if (mLoggingIn && mAllTagsReceived && mMyTagsReceived && mAllUsersReceived && mMyUserReceived
                    && (mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled())
                    && (mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled())
                    && (mNewsReceived || !MyUserManager.getInstance().areNewsEnabled())
                    && (mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled())
                    && (mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled())
                    && (mLikesReceived || !MyUserManager.getInstance().areNewsEnabled())
                    && (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled())) {
                // proceed login
                if (mIsFirstLogin) {
                    // First login: the dialog takes over and mLoggingIn stays true, so the
                    // dialog's reply handling and onPause still treat the login as running.
                    setProgressLoadingText();
                    showChangePasswordDialog();
                } else {
                    // send my activity
                    MyMessageManager.getInstance().sendActive(null);

                    //leave the Activity and show the Startpage
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole back stack with
                    // MainActivity, so Back cannot return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    //set loggingIn to false for handling the termination of the login process
                    mLoggingIn = false;
                    // mLoggingIn must be false before finish(). Otherwise the onPause that follows
                    // would treat the login as interrupted, delete the stored user and disconnect.
                    MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Not complete yet, so only the progress count is refreshed.
                setProgressLoadingText();
            }
        });
    }

    /**
     * TextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used
    }

    /**
     * Shared by all three dialog fields. The new and repeated passwords must both have at least 6
     * characters and match exactly, while the old one is taken as typed. Example: "abc123" twice
     * enables OK and stores the pair; "abc123" against "abc124" disables OK and nulls mOldPw. A
     * valid pair also shows the blocking progress overlay.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mNewPwEt.getText().length() >= 6 && mValidatePwEt.getText().length() >= 6
                && mNewPwEt.getText().toString().equals(mValidatePwEt.getText().toString())) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);
            mOldPw = mOldPwEt.getText().toString();
            mNewPw = mNewPwEt.getText().toString();
            //enable change pw button
            mChangePwPositiveView.setEnabled(true);
        } else {
            mOldPw = null;
            //disable change pw button
            mChangePwPositiveView.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // not used
    }

    /**
     * Broadcast Receivers
     */
    @Override
    public void handleMinionResponse(MessageType type) {
        // Replies arrive from the receiver and are handled on the UI thread. Message types without
        // a case here are ignored.
        runOnUiThread(() -> {
            switch (type) {
                // TOKEN starts the data load. It marks the user logged in, requests the push
                // token, wipes the local data tables, and starts the tags chain, the application
                // states request and a user config request.
                case TOKEN:
                    setProgressLoadingText();
                    MyUserManager.getInstance().setLoggedIn(true);
                    // The push token is fetched asynchronously. If fetching fails, the login is
                    // aborted the same way as when retries run out; if it succeeds, the token is
                    // sent to the server.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    String token = task.getResult();
                                    if (token != null) {
                                        MyMessageManager.getInstance().sendFCMToken(null, token);
                                    }
                                } else {
                                    //stop ProgressBar
                                    mProgressBar.setVisibility(View.GONE);
                                    mProgressBarInterceptor.setVisibility(View.GONE);
                                    mProgressTv.setVisibility(View.GONE);
                                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, type);

                                    mPwEt.setText("");
                                    //remove the stored user
                                    MyUserManager.getInstance().deleteMyUser();
                                    //disconnect the MQTT service
                                    MqttServiceDelegate.disconnect(MyApplication.getContext());
                                    //reset the loading state
                                    resetValues();
                                    mLoggingIn = false;
                                }
                            });
                    // Runs at once, without waiting for the token task to complete.
                    DbManager.getInstance().deleteAllDataTables();
                    // get all tags
                    if (!mAllTagsReceived) {
                        TagsManager.getAllTags(null);
                    }
                    // get application states if applications feature enabled
                    if (!mApplicationStatesReceived && MyUserManager.getInstance().areApplicationsEnabled()) {
                        ApplicationsManager.getApplicationStates(null);
                    } else {
                        mApplicationStatesReceived = true;
                        checkUpdateProgress();
                    }
                    UserMessagesManager.getUserConfig(null, null, null, false, false, true, false, false, false);
                    break;
                // Each chain step checks progress, then asks for the next item only if it has not
                // arrived yet, so a repeated reply sends no repeated request. Order: all tags,
                // then my tags, then all users, then my profile.
                case ALL_TAGS:
                    Log.i("all Tags", "allTags -> true");
                    mAllTagsReceived = true;
                    LoginHelper.getInstance().setTagsLoaded();
                    checkUpdateProgress();

                    // get my tags
                    if (!mMyTagsReceived) {
                        TagsManager.getMyTags(null);
                    }
                    break;
                case MY_TAGS:
                    Log.i("my Tags", "myTags -> true");
                    mMyTagsReceived = true;
                    checkUpdateProgress();

                    // get all users
                    if (!mAllUsersReceived) {
                        UserMessagesManager.getUsers(null, null);
                    }
                    break;
                // Likes are requested from handleGetNews, so this reply completes the news branch.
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
                // Success reply to the dialog's change request. The new password becomes the
                // stored token and the MQTT connection is restarted with it before moving to
                // MainActivity. mNewPw is nulled once it has been copied.
                case CHANGE_PASSWORD:
                    // send my activity
                    MyMessageManager.getInstance().sendActive(null);
                    // set new user token and disconnect/reconnect
                    MyUserManager.getInstance().setToken(mNewPw);
                    mNewPw = null;
                    MqttServiceDelegate.disconnect(this);
                    MqttServiceDelegate.startService(this);
                    //leave the Activity and show the StartPage
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // set loggingIn to false for handling the termination of the login process
                    mLoggingIn = false;
                    // As in checkUpdateProgress, mLoggingIn is false before finish() so the
                    // following onPause leaves the new session alone.
                    MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);
                    startActivity(i);
                    finish();
                    break;
            }
        });
    }

    /**
     * Marks the users step done and requests the profile for the id stored in MyUserManager,
     * unless the profile has already arrived.
     */
    @Override
    public void handleUsers(final List<User> users) {
        runOnUiThread(() -> {
            Log.i("all users","all users -> true");
            mAllUsersReceived = true;
            LoginHelper.getInstance().setUsersLoaded();
            checkUpdateProgress();

            // get my user
            if (!mMyUserReceived) {
                UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
            }
        });
    }

    /**
     * A positive changedAt turns off the first-login dialog; 0 or less keeps it on. Each optional
     * feature is then either requested, or marked done at once when it is off or has already
     * arrived, so checkUpdateProgress never waits for it.
     */
    @Override
    public void handleUserProfile(final String userId, final String firstName,
                                  final Gender gender, final long birthday, final String company,
                                  final Tag primaryTag, final Tag secondaryTag, final List<Tag> tags,
                                  long changedAt, String telefon, String mobile, final JsonObject config,
                                  final UserState userState) {
        runOnUiThread(() -> {
            Log.i("my user", "my user -> true");
            mMyUserReceived = true;
            if (changedAt > 0) {
                mIsFirstLogin = false;
            }

            // get my group(s)
            if (!mMyGroupsReceived && MyUserManager.getInstance().areChatsEnabled()) {
                Log.i("login user profile", "getGroups");
                GroupsManager.getMyGroups(null);
            } else {
                mMyGroupsReceived = true;
            }

            // get my peer group
            if (!mMyAdminPeerGroupsReceived && MyUserManager.getInstance().arePeerGroupsEnabled()) {
                GroupsManager.getMyAdminPeerGroups(null);
            } else {
                mMyAdminPeerGroupsReceived = true;
            }

            // get latest news (far-future timestamp in microseconds)
            if (!mNewsReceived && MyUserManager.getInstance().areNewsEnabled()) {
                NewsManager.getNews(null, 4102358400000000L, null);
            } else {
                mNewsReceived = true;
            }
            // get latest opinions
            if (!mOpinionsReceived && MyUserManager.getInstance().areOpinionsEnabled()) {
                OpinionsManager.getOpinions(null, 4102358400000000L, null);
            } else {
                mOpinionsReceived = true;
            }
            // get pinboards
            if (!mPinboardsReceived && MyUserManager.getInstance().arePinboardsEnabled()) {
                PinboardsManager.getMyPinboards(null);
            } else {
                mPinboardsReceived = true;
            }
            // Also asks for the broker secret. Its reply does not set any of the flags this
            // activity tracks.
            MyMessageManager.getInstance().getBrokerSecret(null);

            // Runs once after the requests go out, because features marked done inline may already
            // complete the load.
            checkUpdateProgress();
        });
    }

    @Override
    public void handleMyGroups(final List<Group> groups) {
        runOnUiThread(() -> {
            Log.i("myGroups","myGroups -> true");
            mMyGroupsReceived = true;
            checkUpdateProgress();
        });
    }

    @Override
    public void handleMyAdminPeerGroups(List<Group> groups) {
        runOnUiThread(() -> {
            Log.i("myAdminPeerGroups","myAdminPeerGroups -> true");
            mMyAdminPeerGroupsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * A news reply leads to the likes request. The likes then arrive as the NEWS_LIKES minion
     * response.
     */
    @Override
    public void handleGetNews() {
        runOnUiThread(() -> {
            Log.i("news","news -> true");
            mNewsReceived = true;

            // get likes
            if (!mLikesReceived) {
                NewsManager.getLikes(null);
            }

            checkUpdateProgress();
        });
    }

    @Override
    public void handleOpinions(List<BaseOpinion> opinions) {
        runOnUiThread(() -> {
            Log.i("opinions","opinions -> true");
            mOpinionsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Unlike the other handlers, this one drops a pinboards reply that arrives outside an active
     * login, without setting its flag.
     */
    @Override
    public void handleMyPinboards(final List<Pinboard> pinboards) {
        runOnUiThread(() -> {
            Log.i("pinboards", "pinboards -> true");
            if (mLoggingIn) {
                mPinboardsReceived = true;
                checkUpdateProgress();
            }
        });
    }

    /**
     * While mErrorCount is below MAX_RETRIES, a failed data request is sent again and counted.
     * Once the count reaches MAX_RETRIES, the next error of a listed type aborts the login.
     * Example: counts 0 to 9 allow ten retries in total, and the eleventh failure, at count 10,
     * aborts. TOKEN errors are ignored in both branches.
     */
    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType msgType) {
        runOnUiThread(() -> {
            if (mErrorCount < MAX_RETRIES) {
                switch (msgType) {
                    case TOKEN:
                        // not necessary
                        break;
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
                        UserMessagesManager.getUserProfile(null, mUserId);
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
                    // A connection error is not retried and does not count against the budget. The
                    // error is shown and the service disconnected only while a login is running.
                    case CONNECT:
                        if (mLoggingIn) {
                            //stop ProgressBar
                            mProgressBar.setVisibility(View.GONE);
                            mProgressBarInterceptor.setVisibility(View.GONE);
                            mProgressTv.setVisibility(View.GONE);

                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, msgType);
                            mLoggingIn = false;
                            MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);
                            MqttServiceDelegate.disconnect(MyApplication.getContext());
                        }
                        break;
                    // Shows the error and, while the login is still active, opens a fresh dialog
                    // for another try. This path does not count against the retry budget.
                    case CHANGE_PASSWORD:
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, msgType);
                        //stop ProgressBar
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        if (mLoggingIn) {
                            showChangePasswordDialog();
                        }
                        break;
                }
            } else {
                // Budget used up: each listed type ends the login the same way, whatever has
                // already been received.
                switch (msgType) {
                    case TOKEN:
                        // not necessary
                        break;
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
                    case CONNECT:
                    case CHANGE_PASSWORD:
                        //stop ProgressBar
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);

                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, msgType);

                        mPwEt.setText("");
                        //remove the stored user
                        MyUserManager.getInstance().deleteMyUser();
                        //disconnect the MQTT service
                        MqttServiceDelegate.disconnect(MyApplication.getContext());
                        //reset the loading state
                        resetValues();
                        mLoggingIn = false;
                        // !!! end the process anyway
                        break;
                }
            }

        });
    }

    // receivers
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMinionResponseRcv, filter);
    }

    /**
     * Each unbind method does nothing when its field is null, so onPause can call all of them
     * whether or not a login bound them. The handler is detached before the receiver is
     * unregistered.
     */
    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    /**
     * Pairs with handleUsers through the UsersHandler interface this activity implements.
     */
    private void bindUsersReceiver() {
        mUsersReceiver = new UsersReceiver();
        mUsersReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUsersReceiver, filter);
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    /**
     * Pairs with handleUserProfile through the UserProfileHandler interface.
     */
    private void bindUserProfileReceiver() {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, filter);
    }

    private void unbindUserProfileReceiver() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    /**
     * Pairs with handleMyGroups through the MyGroupsHandler interface.
     */
    private void bindMyGroupsReceiver() {
        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyGroupsRcv, filter);
    }

    private void unbindMyGroupsReceiver() {
        if(mMyGroupsRcv != null) {
            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyGroupsRcv);
            mMyGroupsRcv = null;
        }
    }

    /**
     * Pairs with handleMyAdminPeerGroups through the MyAdminPeerGroupsHandler interface.
     */
    private void bindMyAdminPeerGroupsReceiver() {
        mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
        mMyAdminPeerGroupsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyAdminPeerGroupsRcv, filter);
    }

    private void unbindMyAdminPeerGroupsReceiver() {
        if(mMyAdminPeerGroupsRcv != null) {
            mMyAdminPeerGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyAdminPeerGroupsRcv);
            mMyAdminPeerGroupsRcv = null;
        }
    }


    /**
     * Pairs with handleGetNews through the GetNewsHandler interface.
     */
    private void bindNewsReceiver() {
        mGetNewsReceiver = new GetNewsReceiver();
        mGetNewsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsReceiver, filter);
    }

    private void unbindNewsReceiver() {
        if (mGetNewsReceiver != null) {
            mGetNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsReceiver);
            mGetNewsReceiver = null;
        }
    }

    /**
     * Pairs with handleOpinions. Its action suffix, unlike the others, has no _INTENT ending.
     */
    private void bindOpinionsReceiver() {
        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mOpinionsReceiver, filter);
    }

    private void unbindOpinionsReceiver() {
        if(mOpinionsReceiver != null) {
            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mOpinionsReceiver);
            mOpinionsReceiver = null;
        }
    }

    /**
     * Pairs with handleMyPinboards through the MyPinboardsHandler interface.
     */
    private void bindPinboardsReceiver() {
        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mPinboardsReceiver, filter);
    }

    private void unbindPinboardsReceiver() {
        if(mPinboardsReceiver != null) {
            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mPinboardsReceiver);
            mPinboardsReceiver = null;
        }
    }

    /**
     * Pairs with handleErrorMessage, which chooses between retry and abort based on the message
     * type of each error.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Adds nothing to the superclass; registering receivers and binding the service happen in
     * onResume, onPause and loginUser instead.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
