/*
 * Converts the broadcast topics into stored Group objects via DbManager, keeping broadcast order,
 * and delivers the list to each registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;

/**
 * Consumes the groups broadcast (prefix + GROUP_GET_INTENT). Handlers get the stored groups of
 * the broadcast topics; topics no longer stored are left out.
 */
public class MyGroupsReceiver extends LocalBroadcastReceiver {

    private List<MyGroupsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MyGroupsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MyGroupsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Built fresh per broadcast; the same list instance is shared by all handlers, so one
        // handler changing it affects the next.
        List<Group> groups = new ArrayList<>();
        // Null when the extra is absent; the guard below then leaves the list empty.
        ArrayList<String> topics = intent.getStringArrayListExtra("GROUP_GET_TOPICS");
        if (topics != null) {
            for (String topic : topics) {
                Group group = DbManager.getInstance().getGroup(topic);
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        // Handlers are called even with an empty list, e.g. topics [x] where x is not stored gives
        // [].
        for (MyGroupsHandler handler : mHandlers) {
            handler.handleMyGroups(groups);
        }
    }
}
