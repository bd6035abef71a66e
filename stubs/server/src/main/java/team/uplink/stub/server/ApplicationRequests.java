package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the company server's handling of the requests about pinboards and applications
 * (PinboardsManager, ApplicationsManager). A user sees the pinboards and applications of the tags
 * the user holds.
 */
final class ApplicationRequests {

    /** applications per page */
    private static final int PAGE = 50;

    private final HostServer mServer;
    private final State mState;

    private ApplicationRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        ApplicationRequests r = new ApplicationRequests(server);
        server.on("b/m/v1/pinboards_mine", r::myPinboards);
        server.on("b/m/v1/application_states", r::states);
        server.on("b/m/v1/applications_get", r::applications);
        server.on("b/m/v1/application_state", r::updateState);
        server.on("b/m/v1/admin_application_create", r::create);
    }

    /** b/m/v1/pinboards_mine {}: MY_PINBOARDS {"b": [PinboardIf {"i": topic, "t", "g": [tag]}]} */
    private void myPinboards(Request request) {
        JsonArray pinboards = new JsonArray();
        for (JsonObject p : mState.mPinboards) {
            String tag = p.get("tag").getAsString();
            if (mState.holdsAny(request.user(), List.of(tag))) {
                JsonObject pinboard = new JsonObject();
                pinboard.addProperty("i", p.get("topic").getAsString());
                pinboard.addProperty("t", p.get("title").getAsString());
                JsonArray tags = new JsonArray();
                tags.add(tag);
                pinboard.add("g", tags);
                pinboards.add(pinboard);
            }
        }
        JsonObject m = HostServer.response("MY_PINBOARDS", HostServer.OK, -1);
        m.add("b", pinboards);
        mServer.answer(request, m);
    }

    /** b/m/v1/application_states {}: GET_APPLICATION_STATES {"s": [ApplicationState {"i", "t"}]} */
    private void states(Request request) {
        JsonArray states = new JsonArray();
        mState.mApplicationStates.forEach(s -> states.add(state(s.get("id").getAsString())));
        JsonObject m = HostServer.response("GET_APPLICATION_STATES", HostServer.OK, -1);
        m.add("s", states);
        mServer.answer(request, m);
    }

    /** the state of the id in the app's ApplicationState form, null for an unknown id */
    private JsonObject state(String id) {
        for (JsonObject s : mState.mApplicationStates) {
            if (s.get("id").getAsString().equals(id)) {
                JsonObject state = new JsonObject();
                state.addProperty("i", id);
                state.addProperty("t", s.get("text").getAsString());
                return state;
            }
        }
        return null;
    }

    /**
     * b/m/v1/applications_get {"y": µs, "g": tags, "s": state id}: APPLICATIONS {"a": [Application]},
     * the user's applications older than y (of the tags and in the state when given), newest first
     */
    private void applications(Request request) {
        JsonObject body = request.body();
        long until = body.get("y").getAsLong();
        List<String> tags = State.strings(body, "g");
        JsonArray applications = new JsonArray();
        mState.mApplications.stream()
                .filter(a -> a.get("timestamp").getAsLong() < until)
                .filter(a -> mState.holdsAny(request.user(), State.strings(a, "tags")))
                .filter(a -> tags.isEmpty() || State.strings(a, "tags").stream().anyMatch(tags::contains))
                .filter(a -> !body.has("s") || body.get("s").getAsString().equals(a.get("state").getAsString()))
                .sorted(Comparator.comparingLong((JsonObject a) -> a.get("timestamp").getAsLong()).reversed())
                .limit(PAGE)
                .forEach(a -> applications.add(application(a)));
        JsonObject m = HostServer.response("APPLICATIONS", HostServer.OK, -1);
        m.add("a", applications);
        mServer.answer(request, m);
    }

    /** an application in the app's Application form, its tags as Tag {"i", "n"} */
    private JsonObject application(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("p", a.get("topic").getAsString());
        o.addProperty("t", a.get("title").getAsString());
        o.addProperty("x", a.get("text").getAsString());
        o.addProperty("y", a.get("timestamp").getAsLong());
        o.addProperty("s", a.get("creator").getAsString());
        o.addProperty("d", mState.name(a.get("creator").getAsString()));
        JsonObject state = state(a.get("state").getAsString());
        if (state != null) {
            o.add("z", state);
        }
        JsonArray tags = new JsonArray();
        for (String id : State.strings(a, "tags")) {
            JsonObject tag = new JsonObject();
            tag.addProperty("i", id);
            tag.addProperty("n", mState.mTags.containsKey(id) ? mState.mTags.get(id).get("name").getAsString() : id);
            tags.add(tag);
        }
        o.add("g", tags);
        return o;
    }

    /**
     * b/m/v1/application_state {"p": topic, "s": state id, "ri"}: the application of one of the
     * user's tags gets the state; UPDATE_APPLICATION_STATE {"p", "z": ApplicationState}
     */
    private void updateState(Request request) {
        JsonObject body = request.body();
        String topic = body.has("p") ? body.get("p").getAsString() : "";
        JsonObject state = body.has("s") ? state(body.get("s").getAsString()) : null;
        JsonObject application = mState.mApplications.stream()
                .filter(a -> a.get("topic").getAsString().equals(topic))
                .filter(a -> mState.holdsAny(request.user(), State.strings(a, "tags")))
                .findFirst().orElse(null);
        if (application == null || state == null) {
            mServer.answer(request, HostServer.response("UPDATE_APPLICATION_STATE",
                    UserRequests.INVALID_PARAMS, request.requestId()));
            return;
        }
        application.addProperty("state", state.get("i").getAsString());
        JsonObject m = HostServer.response("UPDATE_APPLICATION_STATE", HostServer.OK, request.requestId());
        m.addProperty("p", topic);
        m.add("z", state);
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/admin_application_create {"t", "x", "g": [tags], "s": state id}, from an admin (as the
     * company's own tools would add one): a new application (topic g/a/&lt;n&gt;, now) is pushed
     * as APPLICATION_CREATED {"a": Application} to every holder of its tags.
     */
    private void create(Request request) {
        JsonObject body = request.body();
        List<String> tags = State.strings(body, "g");
        if (!mState.isAdmin(request.user()) || tags.isEmpty() || !body.has("s") || state(body.get("s").getAsString()) == null) {
            HostServer.log("refused application from " + request.user());
            return;
        }
        JsonObject a = new JsonObject();
        a.addProperty("topic", mState.newTopic("g/a/"));
        a.add("tags", body.get("g"));
        a.addProperty("creator", request.user());
        a.addProperty("title", body.get("t").getAsString());
        a.addProperty("text", body.get("x").getAsString());
        a.addProperty("timestamp", HostServer.nowMicros());
        a.addProperty("state", body.get("s").getAsString());
        mState.mApplications.add(a);
        JsonObject m = HostServer.response("APPLICATION_CREATED", HostServer.OK, -1);
        m.add("a", application(a));
        mState.holders(tags).forEach(user -> mServer.push(user, m));
    }
}
