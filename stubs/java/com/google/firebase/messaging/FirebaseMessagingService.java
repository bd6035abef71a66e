/*
 * Stand-in for com.google.firebase:firebase-messaging (FirebaseMessagingService). Without Google's
 * push servers no message and no new token ever reach this service; it only keeps the callbacks
 * the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push message service.
 */
public abstract class FirebaseMessagingService extends Service {

    /** Called when the push token changes. */
    public void onNewToken(String token) {
    }

    /** Called for each push message received. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
