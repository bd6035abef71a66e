package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the company server's handling of pinboard notes, forms and their requests,
 * suggestions and the edit of the user's own profile (PinboardsManager, FormsManager,
 * SuggestionsManager, UserMessagesManager.updateUserProfile). Notes live in their pinboard's
 * "notes" (seed entries get an id when first read), forms come from the seed's "forms"; form
 * requests are kept in memory, suggestions in State (their topics are chats).
 */
final class BoardFormRequests {

    private final HostServer mServer;
    private final State mState;
    private final List<JsonObject> mFormRequests = new ArrayList<>();

    private BoardFormRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        BoardFormRequests r = new BoardFormRequests(server);
        server.on("b/m/v1/notes_get", r::notes);
        server.on("b/m/v1/note_create", r::createNote);
        server.on("b/m/v1/forms_mine", r::myForms);
        server.on("b/m/v1/forms_all", r::allForms);
        server.on("b/m/v1/form_requests_mine", r::myFormRequests);
        server.on("b/m/v1/form_requests_all", r::allFormRequests);
        server.on("b/m/v1/form_request_create", r::createFormRequest);
        server.on("b/m/v1/form_request_update", r::updateFormRequest);
        server.on("b/m/v1/suggestions_mine", r::mySuggestions);
        server.on("b/m/v1/suggestion_create", r::createSuggestion);
        server.on("b/m/v1/user_profile_update", r::updateProfile);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // pinboards

    /** the pinboard of the topic when the user holds its tag, else null */
    private JsonObject pinboard(String topic, String userId) {
        JsonObject pinboard = topic == null ? null : State.item(mState.mPinboards, topic);
        return pinboard != null && mState.holdsAny(userId, State.tags(pinboard)) ? pinboard : null;
    }

    /** a stored note in the app's Note form */
    private JsonObject note(JsonObject pinboard, JsonObject n) {
        if (!n.has("id")) {
            n.addProperty("id", String.valueOf(mServer.newId()));
        }
        String creator = n.get("creator").getAsString();
        JsonObject msg = new JsonObject();
        msg.addProperty("mt", "TEXT");
        msg.addProperty("i", n.get("id").getAsString());
        msg.addProperty("t", n.get("text").getAsString());
        msg.addProperty("u", creator);
        msg.addProperty("b", mState.name(creator));
        JsonObject o = new JsonObject();
        o.addProperty("i", n.get("id").getAsString());
        o.add("m", msg);
        o.addProperty("y", n.get("timestamp").getAsLong());
        o.addProperty("e", n.has("expires") ? n.get("expires").getAsLong() : 0L);
        o.addProperty("b", pinboard.get("topic").getAsString());
        o.addProperty("u", creator);
        o.addProperty("d", mState.name(creator));
        return o;
    }

    /** b/m/v1/notes_get {"b"}: GET_NOTES {"b", "n": [Note not expired]} */
    private void notes(Request request) {
        String topic = string(request.body(), "b");
        JsonObject pinboard = pinboard(topic, request.user());
        if (pinboard == null) {
            mServer.refuse(request, "GET_NOTES");
            return;
        }
        long now = HostServer.nowMicros();
        JsonArray notes = new JsonArray();
        if (pinboard.has("notes")) {
            for (JsonElement e : pinboard.getAsJsonArray("notes")) {
                JsonObject note = note(pinboard, e.getAsJsonObject());
                long expires = note.get("e").getAsLong();
                if (expires <= 0 || expires > now) {
                    notes.add(note);
                }
            }
        }
        JsonObject m = HostServer.response("GET_NOTES", HostServer.OK, -1);
        m.addProperty("b", topic);
        m.add("n", notes);
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/note_create {"b", "x", "e", "ri"}: CREATE_NOTE (the Note) to the requester with its
     * ri, and pushed with ri -1 to the other users of the pinboard's tag
     */
    private void createNote(Request request) {
        JsonObject body = request.body();
        JsonObject pinboard = pinboard(string(body, "b"), request.user());
        String text = string(body, "x");
        if (pinboard == null || text == null || text.isBlank()) {
            mServer.refuse(request, "CREATE_NOTE");
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(mServer.newId()));
        n.addProperty("creator", request.user());
        n.addProperty("text", text);
        n.addProperty("timestamp", HostServer.nowMicros());
        n.addProperty("expires", body.has("e") ? body.get("e").getAsLong() : 0L);
        if (!pinboard.has("notes")) {
            pinboard.add("notes", new JsonArray());
        }
        pinboard.getAsJsonArray("notes").add(n);

        JsonObject note = note(pinboard, n);
        JsonObject answer = note.deepCopy();
        answer.addProperty("mt", "CREATE_NOTE");
        answer.addProperty("sc", HostServer.OK);
        answer.addProperty("ri", request.requestId());
        mServer.answer(request, answer);
        note.addProperty("mt", "CREATE_NOTE");
        note.addProperty("sc", HostServer.OK);
        note.addProperty("ri", -1);
        for (String userId : mState.holders(State.tags(pinboard))) {
            if (!userId.equals(request.user())) {
                mServer.push(userId, note);
            }
        }
    }

    // forms

    /** a seed form in the app's Form form */
    private static JsonObject form(JsonObject f) {
        JsonObject o = new JsonObject();
        o.addProperty("i", f.get("id").getAsString());
        o.addProperty("t", f.get("title").getAsString());
        o.add("v", f.has("values") ? f.get("values").deepCopy() : new JsonArray());
        o.addProperty("g", string(f, "tag"));
        o.addProperty("f", f.has("format") ? f.get("format").getAsString() : "");
        o.addProperty("p", string(f, "peerGroup"));
        return o;
    }

    private JsonObject seedForm(String id) {
        return mState.mForms.stream().filter(f -> f.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    /** true when the user administers the form's peer group */
    private boolean handles(String userId, JsonObject form) {
        JsonObject group = form.has("peerGroup") ? mState.mGroups.get(form.get("peerGroup").getAsString()) : null;
        return group != null && State.strings(group, "admins").contains(userId);
    }

    /** a kept request in the app's FormRequest form, state as int */
    private JsonObject formRequest(JsonObject r) {
        JsonObject o = new JsonObject();
        o.addProperty("i", r.get("id").getAsString());
        o.add("f", form(seedForm(r.get("form").getAsString())));
        o.add("v", r.get("values").deepCopy());
        o.addProperty("r", r.get("requester").getAsString());
        o.addProperty("s", r.get("state").getAsInt());
        return o;
    }

    /** b/m/v1/forms_mine {}: MY_FORMS {"f": [ids of the forms of the user's tags]} */
    private void myForms(Request request) {
        JsonArray ids = new JsonArray();
        mState.mForms.stream()
                .filter(f -> f.has("tag") && mState.holdsAny(request.user(), List.of(f.get("tag").getAsString())))
                .forEach(f -> ids.add(f.get("id").getAsString()));
        JsonObject m = HostServer.response("MY_FORMS", HostServer.OK, -1);
        m.add("f", ids);
        mServer.answer(request, m);
    }

    /** b/m/v1/forms_all {}: ALL_FORMS {"f": [Form]} */
    private void allForms(Request request) {
        JsonArray forms = new JsonArray();
        mState.mForms.forEach(f -> forms.add(form(f)));
        JsonObject m = HostServer.response("ALL_FORMS", HostServer.OK, -1);
        m.add("f", forms);
        mServer.answer(request, m);
    }

    /** b/m/v1/form_requests_mine {}: MY_FORM_REQUESTS {"r": [the user's requests]}, newest first */
    private void myFormRequests(Request request) {
        answerFormRequests(request, "MY_FORM_REQUESTS", r -> r.get("requester").getAsString().equals(request.user()));
    }

    /** b/m/v1/form_requests_all {}: ALL_FORM_REQUESTS {"r": [requests of the forms the user handles]} */
    private void allFormRequests(Request request) {
        answerFormRequests(request, "ALL_FORM_REQUESTS",
                r -> handles(request.user(), seedForm(r.get("form").getAsString())));
    }

    private void answerFormRequests(Request request, String type, java.util.function.Predicate<JsonObject> filter) {
        JsonArray requests = new JsonArray();
        mFormRequests.stream().filter(filter)
                .sorted(Comparator.comparingLong((JsonObject r) -> r.get("timestamp").getAsLong()).reversed())
                .forEach(r -> requests.add(formRequest(r)));
        JsonObject m = HostServer.response(type, HostServer.OK, -1);
        m.add("r", requests);
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/form_request_create {"f", "v", "u", "ri"}: a request of a form of the user's tags,
     * with every required field given; CREATE_FORM_REQUEST {"i"}
     */
    private void createFormRequest(Request request) {
        JsonObject body = request.body();
        JsonObject form = seedForm(string(body, "f"));
        JsonObject values = body.has("v") && body.get("v").isJsonObject() ? body.getAsJsonObject("v") : null;
        boolean ok = form != null && values != null && form.has("tag")
                && mState.holdsAny(request.user(), List.of(form.get("tag").getAsString()));
        if (ok && form.has("values")) {
            for (JsonElement v : form.getAsJsonArray("values")) {
                JsonObject field = v.getAsJsonObject();
                ok &= !(field.has("r") && field.get("r").getAsBoolean()) || values.has(field.get("n").getAsString());
            }
        }
        if (!ok) {
            mServer.refuse(request, "CREATE_FORM_REQUEST");
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(mServer.newId()));
        r.addProperty("form", form.get("id").getAsString());
        r.add("values", values.deepCopy());
        r.addProperty("requester", request.user());
        r.addProperty("state", 0);
        r.addProperty("timestamp", HostServer.nowMicros());
        mFormRequests.add(r);
        JsonObject m = HostServer.response("CREATE_FORM_REQUEST", HostServer.OK, request.requestId());
        m.addProperty("i", r.get("id").getAsString());
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/form_request_update {"i", "s", "x", "y", "ri"}: a handler of the form (or, for a sick
     * report, its requester) sets the state; UPDATE_FORM_REQUEST {"i", "s"} to the requester's
     * client and pushed to the request's requester
     */
    private void updateFormRequest(Request request) {
        JsonObject body = request.body();
        String id = string(body, "i");
        JsonObject r = mFormRequests.stream().filter(o -> o.get("id").getAsString().equals(id)).findFirst().orElse(null);
        JsonObject form = r == null ? null : seedForm(r.get("form").getAsString());
        int state = body.has("s") ? body.get("s").getAsInt() : -1;
        boolean allowed = form != null && (handles(request.user(), form)
                || (form.get("title").getAsString().startsWith("Krank") && r.get("requester").getAsString().equals(request.user())));
        if (!allowed || state < 0 || state > 2) {
            mServer.refuse(request, "UPDATE_FORM_REQUEST");
            return;
        }
        r.addProperty("state", state);
        r.addProperty("answer", body.has("x") ? body.get("x").getAsString() : "");
        r.addProperty("since", body.has("y") ? body.get("y").getAsLong() : -1L);
        JsonObject m = HostServer.response("UPDATE_FORM_REQUEST", HostServer.OK, request.requestId());
        m.addProperty("i", id);
        m.addProperty("s", state);
        mServer.answer(request, m);
        String requester = r.get("requester").getAsString();
        if (!requester.equals(request.user())) {
            JsonObject push = m.deepCopy();
            push.addProperty("ri", -1);
            mServer.push(requester, push);
        }
    }

    // suggestions

    /** the user's suggestions token: hex SHA-256 of the broker secret and the user id */
    private String token(String userId) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (mState.mCompany.get("brokerSecret").getAsString() + userId).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** b/m/v1/suggestions_mine {"k"}: MY_SUGGESTIONS {"s": [Suggestion]} of the token, newest first */
    private void mySuggestions(Request request) throws Exception {
        String k = string(request.body(), "k");
        if (!token(request.user()).equals(k)) {
            mServer.refuse(request, "MY_SUGGESTIONS");
            return;
        }
        JsonArray suggestions = new JsonArray();
        mState.mSuggestions.stream().filter(s -> s.get("k").getAsString().equals(k))
                .sorted(Comparator.comparingLong((JsonObject s) -> s.get("y").getAsLong()).reversed())
                .forEach(s -> {
                    JsonObject o = s.deepCopy();
                    o.remove("k");
                    o.remove("a");
                    suggestions.add(o);
                });
        JsonObject m = HostServer.response("MY_SUGGESTIONS", HostServer.OK, -1);
        m.add("s", suggestions);
        mServer.answer(request, m);
    }

    /** b/m/v1/suggestion_create {"t", "x", "k", "ri"}: CREATE_SUGGESTION {"s": the new Suggestion} */
    private void createSuggestion(Request request) throws Exception {
        JsonObject body = request.body();
        String title = string(body, "t");
        if (!token(request.user()).equals(string(body, "k")) || title == null || title.isBlank()) {
            mServer.refuse(request, "CREATE_SUGGESTION");
            return;
        }
        JsonObject s = new JsonObject();
        s.addProperty("p", "g/s/" + (mState.mSuggestions.size() + 1));
        s.addProperty("t", title);
        s.addProperty("x", body.has("x") ? body.get("x").getAsString() : "");
        s.addProperty("y", HostServer.nowMicros());
        s.addProperty("z", "PENDING");
        s.addProperty("k", string(body, "k"));
        s.addProperty("a", request.user());
        mState.mSuggestions.add(s);
        JsonObject suggestion = s.deepCopy();
        suggestion.remove("k");
        suggestion.remove("a");
        JsonObject m = HostServer.response("CREATE_SUGGESTION", HostServer.OK, request.requestId());
        m.add("s", suggestion);
        mServer.answer(request, m);
    }

    // profile

    /**
     * b/m/v1/user_profile_update {"p", "d", "ph", "ma", "y", "t", "ri"}: the user's own profile
     * takes the given values (known tags only); UPDATE_USER_PROFILE {"u": UserIf}
     */
    private void updateProfile(Request request) {
        JsonObject body = request.body();
        JsonObject u = mState.mUsers.get(request.user());
        String department = string(body, "d");
        List<String> tags = State.strings(body, "t");
        if (u == null || (department != null && !mState.mTags.containsKey(department))
                || !tags.stream().allMatch(mState.mTags::containsKey)) {
            mServer.refuse(request, "UPDATE_USER_PROFILE");
            return;
        }
        for (Map.Entry<String, String> key : Map.of("p", "position", "ph", "phone", "ma", "mail", "y", "state").entrySet()) {
            if (string(body, key.getKey()) != null) {
                u.addProperty(key.getValue(), string(body, key.getKey()));
            }
        }
        if (department != null) {
            u.addProperty("department", department);
        } else {
            u.remove("department");
        }
        if (body.has("t")) {
            u.add("tags", body.get("t").deepCopy());
        }
        JsonObject m = HostServer.response("UPDATE_USER_PROFILE", HostServer.OK, request.requestId());
        m.add("u", new UserRequests(mServer).userIf(u));
        mServer.answer(request, m);
    }
}
