package team.uplink.app.mqtt.handler.group;

import team.uplink.app.model.objects.Group;

/**
 * Gets a group that was just updated, as stored.
 */
public interface GroupUpdatedHandler {
    void handleGroupUpdated(Group group);
}
