/*
 * Gathers the removal details from the broadcast, resolves the removed user ids and the message id
 * against the databases, and passes all four values to each registered handler in one call.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Consumes the removed users broadcast (prefix + GROUP_REMOVED_USER_INTENT). Handlers get the
 * group's topic, whether the current user was removed, the stored removed users and the stored
 * message with the id it carries.
 */
public class RemovedUsersFromGroupReceiver extends LocalBroadcastReceiver {

    private List<RemovedUsersFromGroupHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final RemovedUsersFromGroupHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final RemovedUsersFromGroupHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Taken as is, with no group lookup, so it is null if the extra is absent.
        String topic = intent.getStringExtra("GROUP_REMOVED_USER_TOPIC");
        // Defaults to false when the extra is missing.
        boolean isSelf = intent.getBooleanExtra("GROUP_REMOVED_USER_SELF", false);
        ArrayList<String> userIds = intent.getStringArrayListExtra("GROUP_REMOVED_USER_USERS");
        // Without an id list the handlers get an empty list rather than null; otherwise the ids
        // are resolved in one getUsers call.
        List<User> users = userIds != null ? DbManager.getInstance().getUsers(userIds) : new ArrayList<>();
        String messageId = intent.getStringExtra("GROUP_REMOVED_USER_MSG_ID");
        // No message id means handlers get null for the message and no lookup is made.
        CommMessage message = messageId != null ? DbChatsManager.getMessage(messageId) : null;
        for (RemovedUsersFromGroupHandler handler : mHandlers) {
            handler.handleRemovedUsersFromGroup(topic, isSelf, users, message);
        }
    }
}
