package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stands in for the company server's database: everything the server knows, in memory, seeded from
 * seed.json and changed by the requests. It also writes the broker plugin's credentials file
 * ("user:secret" lines: each user's password and the tokens issued for the user, and `server`).
 * Seed entries are kept as the seed's JSON objects; handlers read the keys they need.
 */
final class State {

    final JsonObject mCompany;
    final String mServerPassword;
    /** user id -> seed entry ("id", "password", profile keys) */
    final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    /** tag id -> seed entry ("id", "name") */
    final Map<String, JsonObject> mTags = new LinkedHashMap<>();
    /** group topic -> seed entry ("topic", "title", "members", "admins"; a tag group: "tag") */
    final Map<String, JsonObject> mGroups = new LinkedHashMap<>();
    final List<JsonObject> mNews;
    final List<JsonObject> mPolls;
    final List<JsonObject> mPinboards;
    /** the forms (seed "forms": id, title, tag, format, peerGroup, values as the app's FormValue) */
    final List<JsonObject> mForms;
    /** seed entries ("id", "text"), in order */
    final List<JsonObject> mApplicationStates;
    /** seed entries ("topic", "title", "text", "timestamp", "creator", "state", "tags") */
    final List<JsonObject> mApplications;
    /** seed entries in the app's CustomLink form ("i", "y", "t", "p", "g") */
    final List<JsonObject> mCustomLinks;
    /** the documents of tags the app downloads from /v1/d (seed "data": "tag", "id", "content") */
    final List<JsonObject> mData;
    /** user id -> the parts of the user's configuration the app stored ("n", "o") */
    final Map<String, JsonObject> mUserConfigs = new ConcurrentHashMap<>();
    /** user reports as received ("u", "p", "c") plus the reporter ("r") */
    final List<JsonObject> mReports = new ArrayList<>();
    /** chat messages (comments too) as wrappers {"t","c","u","b","i","p": topic,"m": payload}, oldest first */
    final List<JsonObject> mMessages = new ArrayList<>();
    /** suggestions in the app's Suggestion form plus the token "k" and the author "a" (neither sent) */
    final List<JsonObject> mSuggestions = new ArrayList<>();

    /** client id -> user id, for every client that has sent a request */
    final Map<String, String> mClients = new ConcurrentHashMap<>();
    /** user id -> time (µs) the user last reported being active */
    final Map<String, Long> mLastActive = new ConcurrentHashMap<>();
    /** user id -> tokens the server issued for the user (valid as broker and media passwords) */
    private final Map<String, Set<String>> mTokens = new ConcurrentHashMap<>();

    private final Path mCredentialsFile;
    private final SecureRandom mRandom = new SecureRandom();

    private State(JsonObject seed, Path credentialsFile) {
        mCompany = seed.getAsJsonObject("company");
        mServerPassword = seed.getAsJsonObject("server").get("password").getAsString();
        for (JsonObject u : objects(seed, "users")) {
            mUsers.put(u.get("id").getAsString(), u);
        }
        for (JsonObject t : objects(seed, "tags")) {
            mTags.put(t.get("id").getAsString(), t);
        }
        for (JsonObject g : objects(seed, "groups")) {
            mGroups.put(g.get("topic").getAsString(), g);
        }
        mNews = objects(seed, "news");
        mPolls = objects(seed, "polls");
        mPinboards = objects(seed, "pinboards");
        mForms = objects(seed, "forms");
        mApplicationStates = objects(seed, "applicationStates");
        mApplications = objects(seed, "applications");
        mCustomLinks = objects(seed, "customLinks");
        mData = objects(seed, "data");
        for (JsonObject u : mUsers.values()) {
            if (u.has("lastActive")) {
                mLastActive.put(u.get("id").getAsString(), u.get("lastActive").getAsLong());
            }
        }
        mCredentialsFile = credentialsFile;
    }

    static State load(Path seed, Path credentialsFile) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        return new State(json, credentialsFile);
    }

    private static List<JsonObject> objects(JsonObject seed, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonArray a = o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    /**
     * The members of a group: its "members", or for a tag group every user holding its tag.
     */
    List<String> members(String groupTopic) {
        JsonObject g = mGroups.get(groupTopic);
        if (g == null) {
            return new ArrayList<>();
        }
        if (!g.has("tag")) {
            return strings(g, "members");
        }
        String tag = g.get("tag").getAsString();
        List<String> members = new ArrayList<>();
        mUsers.forEach((id, u) -> {
            if (strings(u, "tags").contains(tag)) {
                members.add(id);
            }
        });
        return members;
    }

    /** "forename surname" of a user, the user id for an unknown user */
    String name(String userId) {
        JsonObject u = mUsers.get(userId);
        return u == null ? userId : u.get("forename").getAsString() + " " + u.get("surname").getAsString();
    }

    /** the items (news, polls) of the tags the user holds */
    Stream<JsonObject> visible(List<JsonObject> items, String userId) {
        return items.stream().filter(o -> holdsAny(userId, strings(o, "tags")));
    }

    /**
     * a page of the items of the user's tags: of the asked tags "g" when given, older than "y" when
     * given, newest first
     */
    Stream<JsonObject> page(List<JsonObject> items, String userId, JsonObject request, int limit) {
        long until = request.has("y") ? request.get("y").getAsLong() : Long.MAX_VALUE;
        List<String> tags = strings(request, "g");
        return visible(items, userId)
                .filter(o -> tags.isEmpty() || strings(o, "tags").stream().anyMatch(tags::contains))
                .filter(o -> o.get("timestamp").getAsLong() < until)
                .sorted(Comparator.comparingLong((JsonObject o) -> o.get("timestamp").getAsLong()).reversed())
                .limit(limit);
    }

    /** true when the user holds one of the tags */
    boolean holdsAny(String userId, List<String> tags) {
        JsonObject u = mUsers.get(userId);
        return u != null && strings(u, "tags").stream().anyMatch(tags::contains);
    }

    /**
     * true for a topic clients may write chat messages to: a group, a peer group's member topic
     * `g/p/<n>/<userId>`, a news item, poll, pinboard or application
     */
    boolean isGroupTopic(String topic) {
        String parent = topic.startsWith("g/p/") ? topic.substring(0, Math.max(topic.lastIndexOf('/'), 0)) : "";
        return mGroups.containsKey(topic) || mGroups.containsKey(parent)
                || hasTopic(mNews, topic) || hasTopic(mPolls, topic) || hasTopic(mPinboards, topic)
                || hasTopic(mApplications, topic) || suggestion(topic) != null;
    }

    /** the suggestion of a chat topic ("p"); null if none */
    JsonObject suggestion(String topic) {
        return mSuggestions.stream().filter(s -> s.get("p").getAsString().equals(topic)).findFirst().orElse(null);
    }

    private static boolean hasTopic(List<JsonObject> items, String topic) {
        return item(items, topic) != null;
    }

    /** the news item, poll or pinboard of a topic; null if none */
    static JsonObject item(List<JsonObject> items, String topic) {
        return items.stream().filter(o -> o.get("topic").getAsString().equals(topic)).findFirst().orElse(null);
    }

    /** the tags of a news item or poll ("tags") or of a pinboard ("tag") */
    static List<String> tags(JsonObject item) {
        return item.has("tag") ? List.of(item.get("tag").getAsString()) : strings(item, "tags");
    }

    /** the users holding one of the tags */
    List<String> holders(List<String> tags) {
        return mUsers.keySet().stream().filter(id -> holdsAny(id, tags)).toList();
    }

    boolean isAdmin(String userId) {
        JsonObject u = mUsers.get(userId);
        return u != null && u.has("role") && u.get("role").getAsString().equals("ADMIN");
    }

    /**
     * true when the user may write and read the chat messages of a topic: a member of a group (of
     * a peer group's own topic: an admin), the member or an admin on a peer group's member topic,
     * a holder of a tag of a news item, poll, pinboard or application, a suggestion's author and the
     * company's side (the admins)
     */
    boolean mayChat(String userId, String topic) {
        if (mGroups.containsKey(topic)) {
            return topic.startsWith("g/p/") ? strings(mGroups.get(topic), "admins").contains(userId)
                    : members(topic).contains(userId);
        }
        int slash = topic.lastIndexOf('/');
        String parent = slash < 0 ? "" : topic.substring(0, slash);
        if (parent.startsWith("g/p/") && mGroups.containsKey(parent)) {
            String member = topic.substring(slash + 1);
            return members(parent).contains(member)
                    && (member.equals(userId) || strings(mGroups.get(parent), "admins").contains(userId));
        }
        JsonObject suggestion = suggestion(topic);
        if (suggestion != null) {
            return suggestion.get("a").getAsString().equals(userId) || isAdmin(userId);
        }
        for (List<JsonObject> items : List.of(mNews, mPolls, mPinboards, mApplications)) {
            JsonObject item = item(items, topic);
            if (item != null) {
                return holdsAny(userId, tags(item));
            }
        }
        return false;
    }

    /** the number of chat messages on a topic (the comments of a news item or poll) */
    long comments(String topic) {
        return mMessages.stream().filter(w -> w.get("p").getAsString().equals(topic)).count();
    }

    /** a topic prefix + n not yet in use, e.g. "g/n/4" */
    String newTopic(String prefix) {
        int n = 1;
        while (isGroupTopic(prefix + n)) {
            n++;
        }
        return prefix + n;
    }

    /** puts the user into or takes it out of a user list of an item ("likes", "readers", "confirmed") */
    static void setListed(JsonObject item, String key, String userId, boolean listed) {
        List<String> users = strings(item, key);
        users.remove(userId);
        if (listed) {
            users.add(userId);
        }
        JsonArray a = new JsonArray();
        users.forEach(a::add);
        item.add(key, a);
    }

    /** true when secret is the user's password or a token issued for the user */
    synchronized boolean isValidSecret(String userId, String secret) {
        JsonObject u = mUsers.get(userId);
        return u != null && secret != null && (secret.equals(u.get("password").getAsString())
                || mTokens.getOrDefault(userId, Set.of()).contains(secret));
    }

    /** true when the client has sent a request and secret is valid for its user (media auth) */
    boolean isValidClient(String clientId, String secret) {
        String userId = mClients.get(clientId);
        return userId != null && isValidSecret(userId, secret);
    }

    synchronized void setPassword(String userId, String password) throws IOException {
        mUsers.get(userId).addProperty("password", password);
        writeCredentials();
    }

    /** a fresh random token for the user, valid from now on as a broker and media password */
    synchronized String issueToken(String userId) throws IOException {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        mTokens.computeIfAbsent(userId, k -> new HashSet<>()).add(token.toString());
        writeCredentials();
        return token.toString();
    }

    /** writes the broker plugin's credentials file at once (rename), so it never reads half a file */
    synchronized void writeCredentials() throws IOException {
        StringBuilder sb = new StringBuilder(HostServer.SERVER + ":" + mServerPassword + "\n");
        mUsers.forEach((id, u) -> {
            sb.append(id).append(':').append(u.get("password").getAsString()).append('\n');
            for (String token : mTokens.getOrDefault(id, Set.of())) {
                sb.append(id).append(':').append(token).append('\n');
            }
        });
        Path tmp = mCredentialsFile.resolveSibling(mCredentialsFile.getFileName() + ".tmp");
        Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, mCredentialsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
