/*
 * Looks up the created group in the database by the broadcast topic and passes that one Group
 * object to each registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;

/**
 * Consumes the group created broadcast (prefix + GROUP_CREATE_INTENT). Handlers get the stored
 * group; a topic not stored notifies none.
 */
public class GroupCreatedReceiver extends LocalBroadcastReceiver {

    private List<GroupCreatedHandler> mHandlers = new ArrayList<>();
    /**
     * Uses equals to skip a handler already present, so each is called at most once per broadcast.
     */
    public void registerHandler(final GroupCreatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final GroupCreatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing topic extra yields null, which goes straight to DbManager.getGroup.
        Group group = DbManager.getInstance().getGroup(intent.getStringExtra("GROUP_CREATE_TOPIC"));
        // No stored group means no handler is called at all, so handlers never see null here.
        if (group != null) {
            for (GroupCreatedHandler handler : mHandlers) {
                handler.handleGroupCreated(group);
            }
        }
    }
}
