/*
 * Forwards the deleted group's topic and title from the broadcast straight to each registered
 * handler, with no database step.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.group.GroupDeletedHandler;

/**
 * Consumes the group deleted broadcast (prefix + GROUP_DELETE_INTENT). Handlers get the topic and
 * the title of the group.
 */
public class GroupDeletedReceiver extends LocalBroadcastReceiver {

    private List<GroupDeletedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final GroupDeletedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final GroupDeletedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Both extras are read as given; either is null when absent, and handlers receive it
        // unchanged since no lookup or check follows.
        String topic = intent.getStringExtra("GROUP_DELETE_TOPIC");
        String title = intent.getStringExtra("GROUP_DELETE_TITLE");
        // Handlers run in registration order; adding or removing one from inside a callback would
        // make this for-each throw ConcurrentModificationException.
        for (GroupDeletedHandler handler : mHandlers) {
            handler.handleGroupDeleted(topic, title);
        }
    }
}
