package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.Group;

/**
 * Gets the peer groups the user administers that just arrived, as stored (PeerGroups).
 */
public interface MyAdminPeerGroupsHandler {
    void handleMyAdminPeerGroups(List<Group> groups);
}
