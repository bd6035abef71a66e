package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stands in for the company server's handling of the requests about groups (messages.GroupsManager):
 * the user's groups, the peer groups the user administers, creating a group. Group topics per
 * stubs/server/PROTOCOL.md; a peer group's admins are its "admins", every other member talks to them on
 * the member topic `<topic>/<userId>`.
 */
final class GroupRequests {

    private final HostServer mServer;
    private final State mState;

    private GroupRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        GroupRequests r = new GroupRequests(server);
        server.on("b/m/v1/groups_mine", r::myGroups);
        server.on("b/m/v1/groups_admin_peer", r::adminPeerGroups);
        server.on("b/m/v1/group_create", r::create);
    }

    private static boolean isPeerGroup(String topic) {
        return topic.startsWith("g/p/");
    }

    /** the app's GroupType of a group topic */
    private static String type(String topic) {
        switch (topic.charAt(2)) {
            case 'o':
                return "ONE_ON_ONE";
            case 't':
                return "TAG";
            case 'p':
                return "PEER";
            default:
                return "USER";
        }
    }

    /**
     * b/m/v1/groups_mine {}: GROUPS {"g": [GroupIf]}, every group the user is a member of; of a
     * peer group the user does not administer, the user's member topic (owner: the user, members:
     * the user and the admins)
     */
    private void myGroups(Request request) {
        String user = request.user();
        JsonArray groups = new JsonArray();
        for (String topic : mState.mGroups.keySet()) {
            List<String> admins = State.strings(mState.mGroups.get(topic), "admins");
            if (!mState.members(topic).contains(user)) {
                continue;
            }
            if (!isPeerGroup(topic)) {
                groups.add(groupIf(topic));
            } else if (!admins.contains(user)) {
                JsonObject g = groupIf(topic);
                List<String> members = new ArrayList<>(admins);
                members.add(0, user);
                g.addProperty("p", topic + "/" + user);
                g.addProperty("o", user);
                g.add("m", array(members));
                groups.add(g);
            }
        }
        JsonObject m = HostServer.response("GROUPS", HostServer.OK, -1);
        m.add("g", groups);
        mServer.answer(request, m);
    }

    /** a group in the app's GroupIf form ("o" owner: the first admin) */
    private JsonObject groupIf(String topic) {
        JsonObject seed = mState.mGroups.get(topic);
        JsonObject g = new JsonObject();
        g.addProperty("p", topic);
        g.addProperty("t", seed.has("title") ? seed.get("title").getAsString() : "");
        g.addProperty("ty", type(topic));
        List<String> admins = State.strings(seed, "admins");
        if (!admins.isEmpty()) {
            g.addProperty("o", admins.get(0));
        }
        if (seed.has("tag")) {
            g.addProperty("g", seed.get("tag").getAsString());
        }
        g.add("m", array(mState.members(topic)));
        return g;
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /**
     * b/m/v1/groups_admin_peer {}: ADMIN_PEER_GROUPS {"g": [PeerGroupIf]}, the peer groups the user
     * administers: "pg" (the peer group id) is the topic, "m" the other members, "d" one detail
     * {"p": member topic, "o": member} each
     */
    private void adminPeerGroups(Request request) {
        JsonArray peerGroups = new JsonArray();
        for (String topic : mState.mGroups.keySet()) {
            List<String> admins = State.strings(mState.mGroups.get(topic), "admins");
            if (!isPeerGroup(topic) || !admins.contains(request.user())) {
                continue;
            }
            JsonObject g = groupIf(topic);
            g.remove("o");
            g.addProperty("pg", topic);
            List<String> members = new ArrayList<>(mState.members(topic));
            members.removeAll(admins);
            g.add("m", array(members));
            JsonArray details = new JsonArray();
            for (String member : members) {
                JsonObject detail = new JsonObject();
                detail.addProperty("p", topic + "/" + member);
                detail.addProperty("o", member);
                details.add(detail);
            }
            g.add("d", details);
            peerGroups.add(g);
        }
        JsonObject m = HostServer.response("ADMIN_PEER_GROUPS", HostServer.OK, -1);
        m.add("g", peerGroups);
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/group_create {"t", "m": members, "ty": ONE_ON_ONE or USER, "g", "ri"}: the requester
     * must be a member and every member known; a one-on-one group of the same two users is not
     * made twice. Every member gets CREATE_GROUP {"g": GroupIf} on u/<userId>; a refused request
     * gets it with sc INVALID_PARAMS.
     */
    private void create(Request request) {
        JsonObject body = request.body();
        List<String> members = State.strings(body, "m");
        String type = body.has("ty") ? body.get("ty").getAsString() : "";
        boolean oneOnOne = type.equals("ONE_ON_ONE");
        if (!members.contains(request.user()) || !mState.mUsers.keySet().containsAll(members)
                || !(oneOnOne || type.equals("USER")) || (oneOnOne && new HashSet<>(members).size() != 2)) {
            mServer.answer(request, HostServer.response("CREATE_GROUP", UserRequests.INVALID_PARAMS, request.requestId()));
            return;
        }
        String prefix = oneOnOne ? "g/o/" : "g/u/";
        String topic = null;
        for (String existing : mState.mGroups.keySet()) {
            if (oneOnOne && existing.startsWith(prefix)
                    && new HashSet<>(mState.members(existing)).equals(new HashSet<>(members))) {
                topic = existing;
            }
        }
        if (topic == null) {
            int n = 1;
            while (mState.mGroups.containsKey(prefix + n)) {
                n++;
            }
            topic = prefix + n;
            JsonObject group = new JsonObject();
            group.addProperty("topic", topic);
            if (!oneOnOne) {
                group.addProperty("title", body.has("t") ? body.get("t").getAsString() : "");
                group.add("admins", array(List.of(request.user())));
            }
            group.add("members", array(new ArrayList<>(new HashSet<>(members))));
            mState.mGroups.put(topic, group);
        }
        JsonObject m = HostServer.response("CREATE_GROUP", HostServer.OK, -1);
        m.add("g", groupIf(topic));
        for (String member : mState.members(topic)) {
            mServer.push(member, m);
        }
    }
}
