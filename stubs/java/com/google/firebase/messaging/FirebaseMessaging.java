/*
 * Stand-in for com.google.firebase:firebase-messaging (FirebaseMessaging). The real library needs
 * a Firebase project and Google's servers to hand out a push token; here the token is made
 * locally, once per process, and no push message ever arrives.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out the push token of this app instance.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * @return a task that has already succeeded with this instance's token
     */
    public Task<String> getToken() {
        return Tasks.forResult(mToken);
    }
}
