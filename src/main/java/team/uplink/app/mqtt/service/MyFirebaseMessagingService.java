/*
 * Receives Firebase Cloud Messaging callbacks: a new token is passed to MyMessageManager when a
 * user is logged in, and an incoming message schedules background jobs only while the app is not
 * in the foreground.
 */
package team.uplink.app.mqtt.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.MqttDefaultMessageJob;
import team.uplink.app.mqtt.MqttSyncJob;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        if (s != null) {
            if (MyUserManager.getInstance().isLoggedIn()) {
                Log.i("service uplink fcm", "token: " + s);

                // Only the token string is supplied; the first argument is null.
                MyMessageManager.getInstance().sendFCMToken(null, s);

            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCM message", "message received: " + remoteMessage.getData().get("ty"));

        // In the foreground nothing is scheduled here; otherwise the message's "ty" data value
        // becomes the default-message job's argument, followed by a sync job.
        if (!MyApplication.isInForeground()) {

            Log.i("FCM message", "app NOT in foreground");

            MqttDefaultMessageJob.schedule(remoteMessage.getData().get("ty"));

            MqttSyncJob.scheduleJob();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
