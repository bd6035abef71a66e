/*
 * Hands the id of an updated user to the registered handlers. onReceive calls consumeBroadcast,
 * reads UPDATE_USER_ADMIN_ID and calls each handler in registration order with it.
 */
package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;

/**
 * Consumes the user updated broadcast (prefix + UPDATEUSER_ADMIN_INTENT). Handlers get the id of
 * the user.
 */
public class UserUpdatedReceiver extends LocalBroadcastReceiver {

    private List<UserUpdatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final UserUpdatedHandler handler) {
        // A handler already in the list, equal by equals, is not added again.
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final UserUpdatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing extra gives null, which every handler then gets.
        String userId = intent.getStringExtra("UPDATE_USER_ADMIN_ID");
        for (UserUpdatedHandler handler : mHandlers) {
            handler.handleUserUpdated(userId);
        }
    }
}
