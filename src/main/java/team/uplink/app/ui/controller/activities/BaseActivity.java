/*
 * Base for the app's activities, tying them to login state and MQTT connection status. onResume
 * sends logged-out users to LoginActivity; otherwise it cancels tagged background jobs, starts the
 * MQTT service shortly afterwards, registers network, airplane-mode, logged-out and enter-PIN
 * receivers, and clears notifications. onPause unregisters those receivers, so the two methods
 * must stay paired. Connection status updates arrive through handleStatus and drive an offline
 * banner in mNoConnectionView, which is shown only after a 1.5 s delay. checkAppVersion refetches
 * data when the stored version mark is older than given thresholds.
 */
package team.uplink.app.ui.controller.activities;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.bcreceiver.EnterPinReceiver;
import team.uplink.app.model.handler.EnterPinHandler;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.AirplaneModeReceiver;
import team.uplink.app.mqtt.bcreceiver.LoggedOutReceiver;
import team.uplink.app.mqtt.bcreceiver.NetworkChangeReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public abstract class BaseActivity extends AppCompatActivity implements StatusHandler, LoggedOutHandler, EnterPinHandler {
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private AirplaneModeReceiver mAirplaneModeReceiver;
    private LoggedOutReceiver mLoggedOutReceiver;
    private EnterPinReceiver mEnterPinReceiver;

    /**
     * One Timer is reused for every offline check; it is created lazily and cancelled only in
     * onDestroy.
     */
    private Timer mOfflineTimer;
    /**
     * The pending offline check. While it is non-null no other check is scheduled, and only a
     * CONNECTED or INITIAL status clears it, not the task running.
     */
    private TimerTask mOfflineTimerTask;

    private boolean mServiceBound;
    private MqttService mMqttService;

    /**
     * Offline banner, package-private; while it is null, setNoConnectionVisibility does nothing.
     */
    View mNoConnectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets follow the sensor; phones are locked to portrait.
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        // The orientation is reapplied before super on every configuration change.
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A logged-out user gets a fresh task with LoginActivity and this activity finishes, so
        // none of the setup below runs and onPause finds its receivers null.
        if (!MyUserManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Cancels all JobManager jobs tagged job_mqtt_tag while the activity is in front.
            JobManager.instance().cancelAllForTag("job_mqtt_tag");

            // Starts the MQTT service 100 ms later on a one-shot Timer and checks foreground state
            // again at that moment; the task cancels its own timer so the thread ends.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (MyApplication.isInForeground()) {
                        MqttServiceDelegate.startService(MyApplication.getContext());
                    }
                    t.cancel();
                }
            }, 100);

            mNetworkChangeReceiver = new NetworkChangeReceiver();
            // Registered here and unregistered in onPause, so each resume creates new receiver
            // instances.
            registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            mAirplaneModeReceiver = new AirplaneModeReceiver();
            registerReceiver(mAirplaneModeReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));

            bindLoggedOutReceiver();
            bindEnterPinReceiver();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            // Clears all of the app's notifications while it is in front.
            notificationManager.cancelAll();

            // Shows the banner state for the last known status right away.
            setNoConnectionVisibility(MyUserManager.getInstance().getConnectionStatus());
        }
    }

    @Override
    protected void onPause() {
        // Each receiver is unregistered only if onResume registered it, which onResume skips for a
        // logged-out user.
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }

        if (mAirplaneModeReceiver != null) {
            unregisterReceiver(mAirplaneModeReceiver);
            mAirplaneModeReceiver = null;
        }

        unbindLoggedOutReceiver();
        unbindEnterPinReceiver();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops any pending offline check, so it cannot touch the view after
        // destroy.
        if (mOfflineTimer != null) {
            mOfflineTimer.cancel();
            mOfflineTimer = null;
        }
        super.onDestroy();
    }

    public void checkAppVersion() {
        if (MyApplication.isInForeground()) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

            // The stored version mark under "ul_lv"; 0 means none is stored yet.
            int appVer = sharedPreferences.getInt("ul_lv", 0);

            if (appVer < 125) {
                // A mark of 0 skips the refetches and only records 125. For example, a mark of 25
                // skips the below-19 block, refreshes application states if they are enabled and
                // fetches all tags, then saves 125; a mark of 125 or more does nothing.
                if (appVer != 0) {

                    if (appVer < 19) {
                        UserMessagesManager.getUsers(null, null);
                        GroupsManager.getMyGroups(null);
                        GroupsManager.getMyAdminPeerGroups(null);
                    }

                    if (appVer < 30) {
                        if (MyUserManager.getInstance().areApplicationsEnabled()) {
                            ApplicationsManager.getApplicationStates(null);
                        }
                    }

                    if (appVer < 39) {
                        TagsManager.getAllTags(null);

                    }
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("ul_lv", 125);
                // Saving 125 stops these refetches on later calls.
                editor.apply();
            }
        }
    }

    @Override
    public void handleStatus(MqttUtils.ConnectionStatus connectionStatus, String message) {
        // The view update is posted with runOnUiThread, so it runs on the main thread whichever
        // thread calls this.
        runOnUiThread(() -> setNoConnectionVisibility(connectionStatus));
    }

    void setNoConnectionVisibility(MqttUtils.ConnectionStatus connectionStatus) {
        if (mNoConnectionView != null) {
            // Logs the manager's current status, which can differ from the connectionStatus
            // argument.
            Log.i("conn status", "ordinal: " + MyUserManager.getInstance().getConnectionStatus().ordinal());

            switch (connectionStatus) {
                // Connected
                case CONNECTED:
                case INITIAL:
                    // A connected or initial status cancels any pending offline check and hides
                    // the banner at once.
                    if (mOfflineTimerTask != null) {
                        mOfflineTimerTask.cancel();
                        mOfflineTimerTask = null;
                    }
                    mNoConnectionView.setVisibility(View.GONE);
                    break;

                case NOTCONNECTED_DATADISABLED:
                case NOTCONNECTED_USERDISCONNECT:
                case NOTCONNECTED_WAITINGFORINTERNET:
                case NOTCONNECTED_UNKNOWNREASON:
                    // Only one offline check is scheduled at a time; repeated offline statuses
                    // within the window reuse it.
                    if (mOfflineTimerTask == null) {
                        if (mOfflineTimer == null) {
                            mOfflineTimer = new Timer();
                        }

                        mOfflineTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // After 1500 ms the status is read again from MyUserManager rather
                                // than taken from the argument, so a reconnect inside the window
                                // hides the banner, and INITIAL or any other value leaves it
                                // unchanged.
                                switch (MyUserManager.getInstance().getConnectionStatus()) {
                                    case CONNECTED:
                                        // Posted to the UI thread, like the VISIBLE branch.
                                        runOnUiThread(() -> mNoConnectionView.setVisibility(View.GONE));
                                        break;

                                    case NOTCONNECTED_DATADISABLED:
                                    case NOTCONNECTED_USERDISCONNECT:
                                    case NOTCONNECTED_WAITINGFORINTERNET:
                                    case NOTCONNECTED_UNKNOWNREASON:
                                        Log.i("offline timer", "offline timer called");

                                        runOnUiThread(() -> mNoConnectionView.setVisibility(View.VISIBLE));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        mOfflineTimer.schedule(mOfflineTimerTask, 1500L);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Records the bound MqttService from its LocalBinder and clears it when the service
     * disconnects; mServiceBound follows the two callbacks.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            mMqttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBound = true;

            // The cast assumes the binder is MqttService's own LocalBinder.
            MqttService.LocalBinder binder = (MqttService.LocalBinder) service;
            mMqttService = (MqttService) binder.getService();
        }
    };

    private void bindLoggedOutReceiver() {
        mLoggedOutReceiver = new LoggedOutReceiver();
        mLoggedOutReceiver.registerHandler(this);

        IntentFilter loggedOutFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "LOGGED_OUT_INTENT");
        // The action carries the company prefix, and the filter gets priority 1000 for the ordered
        // local broadcast manager.
        loggedOutFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mLoggedOutReceiver,
                loggedOutFilter);
    }

    private void unbindLoggedOutReceiver() {
        if (mLoggedOutReceiver != null) {
            // Detaches this activity as handler before unregistering, and nulls the field so a
            // second call does nothing.
            mLoggedOutReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mLoggedOutReceiver);
            mLoggedOutReceiver = null;
        }
    }

    private void bindEnterPinReceiver() {
        mEnterPinReceiver = new EnterPinReceiver();
        mEnterPinReceiver.registerHandler(this);

        IntentFilter enterPinFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ENTER_PIN_INTENT");
        enterPinFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mEnterPinReceiver,
                enterPinFilter);
    }

    private void unbindEnterPinReceiver() {
        if (mEnterPinReceiver != null) {
            mEnterPinReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mEnterPinReceiver);
            mEnterPinReceiver = null;
        }
    }

    @Override
    public void handleLoggedOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void handleEnterPin() {
        // Only shows a short toast on the content view.
        Toaster.showToastShort(findViewById(android.R.id.content), "Go");
    }

}
