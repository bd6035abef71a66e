package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.Group;

/**
 * Gets the user's groups that just arrived, as stored (empty when only the counts changed).
 */
public interface MyGroupsHandler {
    void handleMyGroups(List<Group> groups);
}
