package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Gets the users removed from a group: the group's topic, whether the current user is among
 * them, the removed users as stored and the stored message that tells of it (null if none).
 */
public interface RemovedUsersFromGroupHandler {
    void handleRemovedUsersFromGroup(String groupId, boolean myUserRemoved, List<User> removedUsers, CommMessage message);
}
