/*
 * Sets up process-wide services once, when the process starts, and tracks whether the app is
 * visible. onCreate stores the application context in a static field, which other classes read
 * through getContext, then registers this object with ProcessLifecycleOwner and creates the
 * notification channels. The ON_START and ON_STOP callbacks write a shared foreground flag, and
 * timer tasks read it from other threads through isInForeground. On start, a delayed check sends
 * an active status. On stop, the MQTT service is stopped and the connection status is reset.
 */
package team.uplink.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;

import team.uplink.app.model.bcreceiver.GlobalUploadObserver;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.MqttJobCreator;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.util.MqttUtils;

/***
 * the core of the application
 *
 * Sets up the job manager, the upload service, emojis and the notification channels.
 *
 * It also listens to the lifecycle of the application so we know when it moves to the
 * foreground or background, and stops the MQTT service when it goes to the background.
 */
public class MyApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * Stays null until onCreate runs, then holds the application context for the life of the
     * process.
     */
    private static Context mContext;

    private static final Object lock = new Object();
    /**
     * Starts false, so isInForeground reports background until the first ON_START arrives.
     */
    private static final AtomicBoolean sForeground = new AtomicBoolean(false);

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("onApplicationStart", "start");
        long startDate = System.currentTimeMillis();
        // Must be assigned before initNotificationChannels, which reads preferences and the
        // notification service through this context.
        mContext = getApplicationContext();
        // for app open / close listener:
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Registers MqttJobCreator so that jobs scheduled with the job manager can be turned into
        // job instances.
        JobManager.create(this).addJobCreator(new MqttJobCreator());

        // Uploads post their notifications on the same channel id that initNotificationChannels
        // creates as the "Default" channel further down in onCreate.
        UploadServiceConfig.initialize(this, "uplink_default_messages_id", false);
        UploadServiceConfig.setIdleTimeoutSeconds(3);

        // The observer is built only for its registration, and no reference to it is kept here;
        // upload events go to GlobalUploadObserver.
        new GlobalRequestObserver(this, new GlobalUploadObserver());

        // Installs the emoji provider before any emoji view is created.
        EmojiManager.install(new IosEmojiProvider());

        initFFMpeg();

        initNotificationChannels();

        // Logs how many milliseconds onCreate took, measured from startDate.
        Log.i("onApplicationStart", "end: " + (System.currentTimeMillis() - startDate));
    }


    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    /**
     * Creates channels only on API 26 and later. Each group of channels is guarded by its own
     * preference flag, so a group is created once per install and its flag is written only after
     * all its channels exist. The Applications channel is also gated on areApplicationsEnabled. If
     * that feature is off, the flag stays false, and the channel is created on a later start once
     * the feature is on.
     */
    private void initNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            /***Chat Messages*/
            if(!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("channelsInitialized", false)) {
                NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel("uplink_chat_messages_id", "Chat messages", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                // The pattern alternates off and on times in milliseconds: wait 0, vibrate 100,
                // pause 10, vibrate 50.
                long[] vibrationpattern = {0, 100, 10, 50};
                mChannel.setVibrationPattern(vibrationpattern);
                // Called after setVibrationPattern, so the channel ends with vibration off even
                // though a pattern is stored.
                mChannel.enableVibration(false);
                manager.createNotificationChannel(mChannel);

                /***Vote Messages*/
                NotificationChannel votesChannel = new NotificationChannel("uplink_opinions_id", "Polls", NotificationManager.IMPORTANCE_DEFAULT);
                votesChannel.enableLights(true);
                votesChannel.setLightColor(Color.GREEN);
                long[] vibrationpattern2 = {0, 100, 10, 50};
                votesChannel.setVibrationPattern(vibrationpattern2);
                votesChannel.enableVibration(false);
                manager.createNotificationChannel(votesChannel);

                /***News Messages*/
                NotificationChannel newsChannel = new NotificationChannel("uplink_news_id", "News", NotificationManager.IMPORTANCE_DEFAULT);
                newsChannel.enableLights(true);
                newsChannel.setLightColor(Color.GREEN);
                long[] vibrationpattern3 = {0, 100, 10, 50};
                newsChannel.setVibrationPattern(vibrationpattern3);
                newsChannel.enableVibration(false);
                manager.createNotificationChannel(newsChannel);

                /***Pinboards Messages*/
                NotificationChannel pinboardsChannel = new NotificationChannel("uplink_pinboards_id", "Notes", NotificationManager.IMPORTANCE_DEFAULT);
                pinboardsChannel.enableLights(true);
                pinboardsChannel.setLightColor(Color.GREEN);
                long[] vibrationpattern4 = {0, 100, 10, 50};
                pinboardsChannel.setVibrationPattern(vibrationpattern4);
                pinboardsChannel.enableVibration(false);
                manager.createNotificationChannel(pinboardsChannel);
                // The flag covers all four channels above, so it is set only after the last one is
                // created.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putBoolean("channelsInitialized", true);
                editor.apply();
            }

            // The default channel has its own flag, so it is created even on installs where
            // channelsInitialized is already true.
            if(!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("defaultChannelsInitialized", false)) {
                NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);


                /***Default Messages*/
                NotificationChannel defaultChannel = new NotificationChannel("uplink_default_messages_id", "Default", NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.enableLights(true);
                defaultChannel.setLightColor(Color.GREEN);
                long[] vibrationpattern = {0, 100, 10, 50};
                defaultChannel.setVibrationPattern(vibrationpattern);
                defaultChannel.enableVibration(false);
                manager.createNotificationChannel(defaultChannel);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putBoolean("defaultChannelsInitialized", true);
                editor.apply();
            }

            // The feature check comes first, so the preference is not read while applications are
            // disabled.
            if(MyUserManager.getInstance().areApplicationsEnabled() && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("applicationChannelsInitialized", false)) {
                NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);


                /***Application Messages*/
                NotificationChannel applicationChannel = new NotificationChannel("uplink_applications_id", "Applications", NotificationManager.IMPORTANCE_DEFAULT);
                applicationChannel.enableLights(true);
                applicationChannel.setLightColor(Color.GREEN);
                long[] vibrationpattern = {0, 100, 10, 50};
                applicationChannel.setVibrationPattern(vibrationpattern);
                applicationChannel.enableVibration(false);
                manager.createNotificationChannel(applicationChannel);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putBoolean("applicationChannelsInitialized", true);
                editor.apply();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the secondary dex files are loaded before any class in them is
        // needed.
        MultiDex.install(this);
    }

    private void initFFMpeg() {
    }

    /**
     * is called when the application is closing, this will stop the MQTT service.
     */
    private void appExited() {
        MqttServiceDelegate.stopService(mContext);
    }

    /**
     * called when the application comes to the foreground, this marks the application as being
     * in the foreground, resets the connection status and, after a short delay, sends the
     * active status if the user is still in the foreground and logged in.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // The flag is set before the timer is scheduled, so the delayed check sees true unless
        // ON_STOP arrives first.
        setForeground(true);
        // Both lifecycle transitions reset the connection status to INITIAL.
        MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.INITIAL);
        // Each ON_START creates its own Timer. The finally block cancels it after the single run,
        // so its thread does not outlive the one task. If the app goes to the background within
        // the 500 ms delay, isInForeground returns false and nothing is sent.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (MyApplication.isInForeground() && MyUserManager.getInstance().isLoggedIn()) {
                        MyMessageManager.getInstance().sendActive(null);
                    }
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
        MyUserManager.getInstance().isLoggedIn();
    }

    /**
     * this method gets called when the application is in the background,
     * we should then close the notifications service.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // The service is stopped before the foreground flag is cleared.
        MqttServiceDelegate.stopService(mContext);
        setForeground(false);
        MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.INITIAL);
    }

    /**
     * Reads the flag under both the class monitor and the lock object, so it is ordered with
     * setForeground.
     */
    public static synchronized boolean isInForeground() {
        synchronized (lock) {
            return sForeground.get();
        }
    }

    /**
     * compareAndSet only flips the value when it currently holds the opposite. For example,
     * setForeground(true) on false stores true, while setForeground(true) on true changes nothing,
     * which gives the same result as a plain set.
     */
    private synchronized void setForeground(boolean foreground) {
        synchronized (lock) {
            sForeground.compareAndSet(!foreground, foreground);
        }
    }


}
