package team.uplink.app.mqtt.handler.group;

import team.uplink.app.model.objects.Group;

/**
 * Gets a group that was just created, as stored.
 */
public interface GroupCreatedHandler {
    void handleGroupCreated(Group group);
}
