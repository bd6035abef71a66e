/*
 * Reloads the updated group from the database by its topic and hands the same Group instance to
 * each registered handler in order.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;

/**
 * Consumes the group updated broadcast (prefix + GROUP_UPDATE_INTENT). Handlers get the stored
 * group; a topic not stored notifies none.
 */
public class GroupUpdatedReceiver extends LocalBroadcastReceiver {

    private List<GroupUpdatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final GroupUpdatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal handler; one never registered is a no-op.
     */
    public void unregisterHandler(final GroupUpdatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // The broadcast carries only the topic, so the group's current state comes from DbManager
        // rather than from the intent.
        Group group = DbManager.getInstance().getGroup(intent.getStringExtra("GROUP_UPDATE_TOPIC"));
        // Skips dispatch entirely when the lookup finds nothing.
        if (group != null) {
            for (GroupUpdatedHandler handler : mHandlers) {
                handler.handleGroupUpdated(group);
            }
        }
    }
}
