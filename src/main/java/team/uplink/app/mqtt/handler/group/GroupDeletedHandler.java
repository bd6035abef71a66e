package team.uplink.app.mqtt.handler.group;

/**
 * Gets the topic and the title of a group that was deleted.
 */
public interface GroupDeletedHandler {
    void handleGroupDeleted(String groupId, String groupTitle);
}
