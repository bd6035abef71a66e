/*
 * Stand-in for com.google.firebase:firebase-messaging (RemoteMessage): a push message and its
 * data pairs.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message.
 */
public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
