package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

/**
 * Stands in for the company server's handling of the requests about users and tags
 * (UserMessagesManager, TagsManager): the users, a profile, the user's configuration and
 * password, reports, the company's tags and the user's own.
 */
final class UserRequests {

    /** "sc" of a request naming something unknown or lacking what it needs (StatusCode.INVALID_PARAMS) */
    static final int INVALID_PARAMS = 2;

    private final HostServer mServer;
    private final State mState;

    UserRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        UserRequests r = new UserRequests(server);
        server.on("b/m/v1/users_get", r::users);
        server.on("b/m/v1/user_profile", r::profile);
        server.on("b/m/v1/user_config", r::config);
        server.on("b/m/v1/user_password", r::password);
        server.on("b/m/v1/user_report", r::report);
        server.on("b/m/v1/admin_user_reset", r::reset);
        server.on("b/m/v1/tags_all", r::allTags);
        server.on("b/m/v1/tags_mine", r::myTags);
    }

    /** b/m/v1/users_get {"g": tag or absent}: USERS {"u": [UserIf]}, the users holding the tag or all */
    private void users(Request request) {
        JsonObject body = request.body();
        JsonArray users = new JsonArray();
        mState.mUsers.forEach((id, u) -> {
            if (!body.has("g") || State.strings(u, "tags").contains(body.get("g").getAsString())) {
                users.add(userIf(u));
            }
        });
        JsonObject m = HostServer.response("USERS", HostServer.OK, -1);
        m.add("u", users);
        mServer.answer(request, m);
    }

    /** a seed user in the app's UserIf form (date of birth in ms, UTC) */
    JsonObject userIf(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("i", u.get("id").getAsString());
        o.addProperty("n", mState.name(u.get("id").getAsString()));
        o.addProperty("f", u.get("forename").getAsString());
        o.addProperty("s", u.get("surname").getAsString());
        copy(u, "position", o, "p");
        copy(u, "department", o, "d");
        copy(u, "site", o, "x");
        copy(u, "gender", o, "g");
        copy(u, "tags", o, "t");
        copy(u, "role", o, "r");
        copy(u, "state", o, "y");
        copy(u, "custom", o, "z");
        if (u.has("birthday")) {
            o.addProperty("b", LocalDate.parse(u.get("birthday").getAsString())
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        }
        return o;
    }

    private static void copy(JsonObject from, String key, JsonObject to, String toKey) {
        if (from.has(key)) {
            to.add(toKey, from.get(key).deepCopy());
        }
    }

    /**
     * b/m/v1/user_profile {"i": user id}: USER_PROFILE, the user's UserIf keys plus "a" last active
     * (µs, 0 never), "ph" phone, "ma" mail address
     */
    private void profile(Request request) {
        String userId = request.body().has("i") ? request.body().get("i").getAsString() : null;
        JsonObject u = userId == null ? null : mState.mUsers.get(userId);
        if (u == null) {
            mServer.answer(request, HostServer.response("USER_PROFILE", INVALID_PARAMS, -1));
            return;
        }
        JsonObject m = userIf(u);
        m.addProperty("mt", "USER_PROFILE");
        m.addProperty("sc", HostServer.OK);
        m.addProperty("ri", -1);
        m.remove("r");
        m.remove("f");
        m.remove("s");
        m.addProperty("a", mState.mLastActive.getOrDefault(userId, 0L));
        copy(u, "phone", m, "ph");
        copy(u, "mail", m, "ma");
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/user_config {"n": notification settings, "o": office time, "q": [parts asked]}: stores
     * "n" and "o" when given; USER_CONFIG with the asked parts the server holds: "n", "o" (as
     * stored) and "l" (the company's custom links)
     */
    private void config(Request request) {
        JsonObject body = request.body();
        JsonObject config = mState.mUserConfigs.computeIfAbsent(request.user(), k -> new JsonObject());
        for (String part : new String[]{"n", "o"}) {
            if (body.has(part) && !body.get(part).isJsonNull()) {
                config.add(part, body.get(part).deepCopy());
            }
        }
        JsonObject m = HostServer.response("USER_CONFIG", HostServer.OK, -1);
        for (String part : State.strings(body, "q")) {
            if (part.equals("l")) {
                JsonArray links = new JsonArray();
                mState.mCustomLinks.forEach(links::add);
                m.add("l", links);
            } else if (config.has(part)) {
                m.add(part, config.get(part).deepCopy());
            }
        }
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/user_password {"o": old, "n": new, "ri"}: with the right old password the new one
     * replaces it (the next connect needs it); CHANGE_PASSWORD {"k": a new token}
     */
    private void password(Request request) throws Exception {
        JsonObject body = request.body();
        String newPassword = body.has("n") ? body.get("n").getAsString() : "";
        if (!body.has("o") || !mState.isValidSecret(request.user(), body.get("o").getAsString())
                || newPassword.isEmpty()) {
            mServer.answer(request, HostServer.response("CHANGE_PASSWORD", INVALID_PARAMS, request.requestId()));
            return;
        }
        mState.setPassword(request.user(), newPassword);
        JsonObject m = HostServer.response("CHANGE_PASSWORD", HostServer.OK, request.requestId());
        m.addProperty("k", mState.issueToken(request.user()));
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/admin_user_reset {"u": user id, "n": password}, from an admin only (the stand-in's own
     * request, for tests): the user gets the password and counts as never active again, so the
     * next login asks for a new password; no answer, a refused request is only logged
     */
    private void reset(Request request) throws Exception {
        JsonObject body = request.body();
        String userId = body.has("u") ? body.get("u").getAsString() : "";
        if (!mState.isAdmin(request.user()) || !mState.mUsers.containsKey(userId) || !body.has("n")) {
            HostServer.log("admin_user_reset of " + request.user() + " refused");
            return;
        }
        mState.setPassword(userId, body.get("n").getAsString());
        mState.mLastActive.remove(userId);
    }

    /** b/m/v1/user_report {"u": user id, "p": topic, "c": UserCrime, "ri"}: kept; REPORT_USER */
    private void report(Request request) {
        JsonObject body = request.body();
        boolean known = body.has("u") && mState.mUsers.containsKey(body.get("u").getAsString());
        if (known) {
            JsonObject report = body.deepCopy();
            report.addProperty("r", request.user());
            synchronized (mState.mReports) {
                mState.mReports.add(report);
            }
        }
        mServer.answer(request, HostServer.response("REPORT_USER",
                known ? HostServer.OK : INVALID_PARAMS, request.requestId()));
    }

    /** b/m/v1/tags_all {}: ALL_TAGS {"g": [Tag {"i", "n", "p" parent, "y" TagType}]} */
    private void allTags(Request request) {
        JsonArray tags = new JsonArray();
        for (JsonObject t : mState.mTags.values()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("i", t.get("id").getAsString());
            tag.addProperty("n", t.get("name").getAsString());
            copy(t, "parent", tag, "p");
            copy(t, "type", tag, "y");
            tags.add(tag);
        }
        JsonObject m = HostServer.response("ALL_TAGS", HostServer.OK, -1);
        m.add("g", tags);
        mServer.answer(request, m);
    }

    /** b/m/v1/tags_mine {}: MY_TAGS {"g": [the user's tag ids]} */
    private void myTags(Request request) {
        JsonObject m = HostServer.response("MY_TAGS", HostServer.OK, -1);
        JsonArray tags = new JsonArray();
        List<String> mine = State.strings(mState.mUsers.get(request.user()), "tags");
        mine.forEach(tags::add);
        m.add("g", tags);
        mServer.answer(request, m);
    }
}
