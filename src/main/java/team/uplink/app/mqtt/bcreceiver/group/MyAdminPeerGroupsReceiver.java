/*
 * Maps the broadcast list of peer group ids to stored admin peer groups, one database lookup per
 * id, and gives the resulting list to every registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;

/**
 * Consumes the admin peer groups broadcast (prefix + PEER_GROUP_GET_INTENT). Handlers get the
 * stored peer groups of the broadcast peer group ids.
 */
public class MyAdminPeerGroupsReceiver extends LocalBroadcastReceiver {

    private List<MyAdminPeerGroupsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MyAdminPeerGroupsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MyAdminPeerGroupsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        List<Group> groups = new ArrayList<>();
        // A missing extra gives null, which leaves the list empty.
        ArrayList<String> ids = intent.getStringArrayListExtra("PEER_GROUP_GET_TOPICS");
        if (ids != null) {
            for (String id : ids) {
                // Ids with no stored admin peer group are dropped; for ids a, b, c with only b
                // missing, handlers get the groups of a and c, in broadcast order.
                PeerGroup group = DbManager.getInstance().getAdminPeerGroup(id);
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        // Runs even when the list is empty, so handlers always hear of the broadcast, unlike the
        // single-group receivers that skip dispatch on a failed lookup.
        for (MyAdminPeerGroupsHandler handler : mHandlers) {
            handler.handleMyAdminPeerGroups(groups);
        }
    }
}
