package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stands in for the company server's chat (ChatMessageManager): a chat message a client publishes
 * to a group topic (or MediaServer passes on after an upload) is stored ({@link State#mMessages})
 * and echoed to that topic in the envelope of its sender with a new message id; the payload keeps
 * the sender's local id "s", so the sender replaces its pending copy. A peer group's member topic
 * `g/p/<n>/<user>` is subscribed by that member and the admins only, so its messages reach just
 * them. Messages on a news item's or poll's topic are its comments: their count is pushed to the
 * holders of its tags. Requests: messages_allocator, messages_across_peer, messages_update,
 * messages_delete, messages_forward, messages_get.
 */
final class ChatRequests {

    /** messages per page of older messages */
    private static final int PAGE = 50;
    private static final Set<String> CHAT_TYPES = Set.of("TEXT", "IMAGE", "VIDEO", "FILE", "DATA");

    private final HostServer mServer;
    private final State mState;

    private ChatRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        ChatRequests r = new ChatRequests(server);
        server.onGroupMessage(r::message);
        server.on("b/m/v1/messages_allocator", r::allocate);
        server.on("b/m/v1/messages_across_peer", r::acrossPeer);
        server.on("t/m/v1/messages_update", r::update);
        server.on("b/m/v1/messages_delete", r::delete);
        server.on("b/m/v1/messages_forward", r::forward);
        server.on("b/m/v1/messages_get", r::get);
    }

    /** a chat message {"mt", "t", "s", "z", "m"} published to a group topic */
    private void message(Request request) {
        JsonObject m = request.body();
        String type = m.has("mt") ? m.get("mt").getAsString() : "";
        if (!CHAT_TYPES.contains(type) || !mState.mayChat(request.user(), request.topic())) {
            HostServer.log("chat message " + type + " of " + request.user() + " on " + request.topic() + " dropped");
            return;
        }
        // what the server alone sets
        m.remove("f");
        m.remove("q");
        m.remove("a");
        post(request.clientId(), request.user(), request.topic(), m);
    }

    /**
     * stores a chat message and publishes it to its topic; its id is also its timestamp (µs). A
     * suggestion's author is "anonymous" in its chat.
     */
    private void post(String clientId, String userId, String topic, JsonObject m) {
        long id = mServer.newId();
        JsonObject suggestion = mState.suggestion(topic);
        String sender = suggestion != null && suggestion.get("a").getAsString().equals(userId) ? "anonymous" : userId;
        JsonObject envelope = mServer.envelope(clientId, sender, sender.equals(userId) ? mState.name(userId) : sender, id, m);
        envelope.addProperty("t", id);
        mServer.publish(topic, envelope);
        JsonObject wrapper = envelope.deepCopy();
        wrapper.addProperty("p", topic);
        mState.mMessages.add(wrapper);
        eavesdrop(topic);
    }

    /** pushes the comment count of a news item or poll to the holders of its tags */
    private void eavesdrop(String topic) {
        JsonObject news = State.item(mState.mNews, topic);
        JsonObject item = news != null ? news : State.item(mState.mPolls, topic);
        if (item == null) {
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("mt", news != null ? "NEWS_EAVESDROPPER" : "OPINION_EAVESDROPPER");
        m.addProperty("p", topic);
        m.addProperty("n", mState.comments(topic));
        mState.holders(State.tags(item)).forEach(user -> mServer.push(user, m));
    }

    private static String topic(JsonObject wrapper) {
        return wrapper.get("p").getAsString();
    }

    private static long time(JsonObject wrapper) {
        return wrapper.get("t").getAsLong();
    }

    /** the stored messages the user may read, newest first */
    private Stream<JsonObject> readable(String userId) {
        return mState.mMessages.stream().filter(w -> mState.mayChat(userId, topic(w)))
                .sorted(Comparator.comparingLong(ChatRequests::time).reversed());
    }

    /** the stored message of an id the user may read; null if none */
    private JsonObject readable(String userId, JsonElement id) {
        String messageId = id == null ? "" : id.getAsString();
        return readable(userId).filter(w -> w.get("i").getAsString().equals(messageId)).findFirst().orElse(null);
    }

    private static JsonArray array(Stream<JsonObject> wrappers) {
        JsonArray a = new JsonArray();
        wrappers.forEach(a::add);
        return a;
    }

    /**
     * b/m/v1/messages_allocator {"p": topic, "y": µs, "s": since}: CHAT_ALLOCATOR {"p", "s", "w"},
     * newest first: s false a page of the messages older than y, s true all newer than y. A peer
     * group's topic takes in its member topics; no "p" means all the user's chat groups (no boards).
     */
    private void allocate(Request request) {
        JsonObject body = request.body();
        String topic = body.has("p") && !body.get("p").isJsonNull() ? body.get("p").getAsString() : null;
        long y = body.get("y").getAsLong();
        boolean since = body.has("s") && body.get("s").getAsBoolean();
        Stream<JsonObject> page = readable(request.user())
                .filter(w -> topic == null ? mState.mGroups.containsKey(topic(w)) || topic(w).startsWith("g/p/")
                        : topic(w).equals(topic) || topic(w).startsWith(topic + "/"))
                .filter(w -> since ? time(w) > y : time(w) < y)
                .limit(since ? Long.MAX_VALUE : PAGE);
        JsonObject m = HostServer.response("CHAT_ALLOCATOR", HostServer.OK, -1);
        if (topic != null) {
            m.addProperty("p", topic);
        }
        m.addProperty("s", since);
        m.add("w", array(page));
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/messages_across_peer {"u": user id, "y": µs}: MESSAGES_ACROSS_PEER {"w"}, a page of the
     * messages older than y on the peer groups' member topics that user takes part in (a member
     * its own, an admin all of the group's)
     */
    private void acrossPeer(Request request) {
        JsonObject body = request.body();
        String member = body.get("u").getAsString();
        long y = body.get("y").getAsLong();
        Stream<JsonObject> page = readable(request.user())
                .filter(w -> topic(w).startsWith("g/p/") && topic(w).split("/").length == 4
                        && mState.mayChat(member, topic(w)))
                .filter(w -> time(w) < y)
                .limit(PAGE);
        JsonObject m = HostServer.response("MESSAGES_ACROSS_PEER", HostServer.OK, -1);
        m.add("w", array(page));
        mServer.answer(request, m);
    }

    /**
     * t/m/v1/messages_update {"i", "d": done, "ri"} sets or clears the user's done mark; {"i", "t":
     * text, "ri"} edits the text (the sender only). MESSAGE_UPDATED {"i", "q": done marks, "a": µs
     * of the last edit, "t": text} goes with ri -1 to the message's topic.
     */
    private void update(Request request) {
        JsonObject body = request.body();
        JsonObject wrapper = readable(request.user(), body.get("i"));
        boolean edit = body.has("t");
        if (wrapper == null || (edit && !wrapper.get("u").getAsString().equals(request.user()))) {
            mServer.refuse(request, "MESSAGE_UPDATED");
            return;
        }
        JsonObject message = wrapper.getAsJsonObject("m");
        if (edit) {
            message.add("t", body.get("t"));
            message.addProperty("a", HostServer.nowMicros());
        } else {
            JsonArray marks = new JsonArray();
            if (message.has("q")) {
                message.getAsJsonArray("q").forEach(q -> {
                    if (!q.getAsJsonObject().get("u").getAsString().equals(request.user())) {
                        marks.add(q);
                    }
                });
            }
            if (body.has("d") && body.get("d").getAsBoolean()) {
                JsonObject mark = new JsonObject();
                mark.addProperty("u", request.user());
                mark.addProperty("y", HostServer.nowMicros());
                marks.add(mark);
            }
            message.add("q", marks);
        }
        JsonObject m = HostServer.response("MESSAGE_UPDATED", HostServer.OK, -1);
        m.add("i", wrapper.get("i"));
        m.add("q", message.has("q") ? message.get("q") : new JsonArray());
        m.addProperty("a", message.has("a") ? message.get("a").getAsLong() : 0);
        if (message.has("t")) {
            m.add("t", message.get("t"));
        }
        mServer.publish(topic(wrapper), mServer.envelope(m));
    }

    /**
     * b/m/v1/messages_delete {"i", "ri"}: the sender (or an admin of the group) deletes a message;
     * MESSAGE_DELETED {"i"} goes with ri -1 to its topic
     */
    private void delete(Request request) {
        JsonObject wrapper = readable(request.user(), request.body().get("i"));
        String topic = wrapper == null ? "" : topic(wrapper);
        // of a peer group's member topic, the peer group
        JsonObject group = mState.mGroups.get(topic.split("/").length == 4 ? topic.substring(0, topic.lastIndexOf('/')) : topic);
        if (wrapper == null || !(wrapper.get("u").getAsString().equals(request.user())
                || (group != null && State.strings(group, "admins").contains(request.user())))) {
            mServer.refuse(request, "MESSAGE_DELETED");
            return;
        }
        mState.mMessages.remove(wrapper);
        JsonObject m = HostServer.response("MESSAGE_DELETED", HostServer.OK, -1);
        m.add("i", wrapper.get("i"));
        mServer.publish(topic, mServer.envelope(m));
        eavesdrop(topic);
    }

    /**
     * b/m/v1/messages_forward {"p": source topic, "i", "d": destination topic, "ri"}: the message
     * goes to the destination as the forwarder's, "f" naming its first sender;
     * MESSAGE_FORWARDED (sc, ri) answers the forwarder
     */
    private void forward(Request request) {
        JsonObject body = request.body();
        JsonObject wrapper = readable(request.user(), body.get("i"));
        String destination = body.has("d") ? body.get("d").getAsString() : "";
        if (wrapper == null || !topic(wrapper).equals(body.get("p").getAsString())
                || !mState.mayChat(request.user(), destination)) {
            mServer.refuse(request, "MESSAGE_FORWARDED");
            return;
        }
        JsonObject m = wrapper.getAsJsonObject("m").deepCopy();
        m.remove("s");
        m.remove("q");
        m.remove("a");
        m.remove("z");
        if (!m.has("f")) {
            m.add("f", wrapper.get("u"));
        }
        if (m.has("m") && m.getAsJsonObject("m").has("s")) {
            mServer.mMedia.copyChatMedia(topic(wrapper), destination, m.getAsJsonObject("m").get("s").getAsString());
        }
        post(request.clientId(), request.user(), destination, m);
        mServer.answer(request, HostServer.response("MESSAGE_FORWARDED", HostServer.OK, request.requestId()));
    }

    /** b/m/v1/messages_get {"i", "ri"}: MESSAGE_GET {"w": the message's wrapper} */
    private void get(Request request) {
        JsonObject wrapper = readable(request.user(), request.body().get("i"));
        if (wrapper == null) {
            mServer.refuse(request, "MESSAGE_GET");
            return;
        }
        JsonObject m = HostServer.response("MESSAGE_GET", HostServer.OK, request.requestId());
        m.add("w", wrapper);
        mServer.answer(request, m);
    }
}
