/*
 * Publishes the group requests and handles the group answers that MyMessageManager.handleMessage
 * routes here. Each answer is checked with isStatusCodeOk, stored through DbManager, subscribed
 * and then announced by broadcast. Storing and subscribing happen in the same pass, so every group
 * an answer lists is both stored and subscribed before the broadcast. The subscription calls name
 * model.manager.GroupsManager in full because this class has the same simple name.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.PeerGroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.group.AdminPeerGroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.GroupCreatedResponse;
import team.uplink.app.mqtt.objects.messages.group.GroupsResponse;

/**
 * Requests about groups (the user's groups, the peer groups the user administers, creating a
 * group) and the handlers of their responses. Every group stored here is subscribed at once
 * through model.manager.GroupsManager, as MqttService subscribes the stored groups only when it
 * connects.
 */
public class GroupsManager {

    public static void getMyGroups(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/groups_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    public static void getMyAdminPeerGroups(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/groups_admin_peer", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * The server makes the topic; the group arrives as CREATE_GROUP for every member.
     */
    public static void createGroup(IMqttClient client, Group group) {
        // The create message carries member ids only, collected from the group's User objects in
        // their order.
        List<String> members = new ArrayList<>();
        for (User user : group.getMembers()) {
            members.add(user.getId());
        }
        // A group without a tag sends a null tag id instead of calling getId on null.
        String tag = group.getTag() == null ? null : group.getTag().getId();
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/group_create", MessagePayloadCreator.getBytes(
                new CreateGroupMessage(group.getTitle(), members, group.getGroupType(), tag, mid)), false, 2);
    }

    public static void handleMyGroups(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            GroupsResponse response = g.fromJson(m, GroupsResponse.class);
            // A failed status has already been broadcast by isStatusCodeOk, so returning is
            // enough.
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            // The groups are inserted before their member associations, and both come from the
            // same list.
            DbManager.getInstance().insertGroupsIf(response.getGroups());
            DbManager.getInstance().insertGroupsIfUsersAssoc(response.getGroups());

            ArrayList<String> topics = new ArrayList<>();
            for (GroupIf group : response.getGroups()) {
                topics.add(group.getTopic());
                // Each topic is subscribed as it is collected, so every topic in the broadcast
                // below has had its subscription requested.
                team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(group.getTopic());
            }
            // The broadcast carries the topics, not the group objects. An answer with an empty
            // group list broadcasts an empty list.
            MessageBroadcaster.broadcastGroupsReceived(topics);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GROUPS, e);
        }
    }

    /**
     * Stores each peer group under its peer group id: the group, its members and the member
     * topics, all of which are subscribed.
     */
    public static void handleMyAdminPeerGroups(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            AdminPeerGroupsResponse response = g.fromJson(m, AdminPeerGroupsResponse.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            ArrayList<String> ids = new ArrayList<>();
            // Members and details are optional for each peer group. The peer group's own topic is
            // subscribed whether or not they are present.
            for (PeerGroupIf peerGroup : response.getPeerGroups()) {
                DbManager.getInstance().insertAdminPeerGroupIf(peerGroup);
                if (peerGroup.getMembers() != null) {
                    // Here members are keyed by peer group id, whereas handleGroupCreated keys
                    // them by topic.
                    DbManager.getInstance().insertGroupIfUserAssoc(peerGroup.getPeerGroupId(), peerGroup.getMembers());
                }
                team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(peerGroup.getTopic());
                if (peerGroup.getDetails() != null) {
                    DbManager.getInstance().insertAdminPeerGroupDetails(peerGroup.getPeerGroupId(), peerGroup.getDetails());
                    // Each detail has a topic of its own, and each of those topics is subscribed
                    // as well.
                    for (AdminPeerGroupDetail detail : peerGroup.getDetails()) {
                        team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(detail.getTopic());
                    }
                }
                ids.add(peerGroup.getPeerGroupId());
            }
            // This broadcast lists peer group ids, not topics.
            MessageBroadcaster.broadcastAdminPeerGroupsReceived(ids);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ADMIN_PEER_GROUPS, e);
        }
    }

    public static void handleGroupCreated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            GroupCreatedResponse response = g.fromJson(m, GroupCreatedResponse.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            GroupIf group = response.getGroup();
            // The steps run in order: the group is stored, then its members by topic, then the
            // topic is subscribed, and only then is the group announced by its topic.
            DbManager.getInstance().insertGroup(group);
            if (group.getMembers() != null) {
                DbManager.getInstance().insertGroupIfUserAssoc(group.getTopic(), group.getMembers());
            }
            team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(group.getTopic());
            MessageBroadcaster.broadcastGroupCreated(group.getTopic());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_GROUP, e);
        }
    }
}
