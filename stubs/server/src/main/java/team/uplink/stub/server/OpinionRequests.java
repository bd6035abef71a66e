package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stands in for the company server's polls (OpinionsManager). A user sees the polls of the tags
 * the user holds. A poll entry keeps "choices" (option texts; an option's id is its index), "type"
 * (PollType, default MULTI) and "votes" {user id: option id, or a list of them for a
 * MULTIPLE_CHOICE poll}: one vote per user. The comments are the chat messages on the poll's
 * topic. An admin (seed role ADMIN) publishes polls with b/m/v1/admin_opinion_publish, the
 * stand-in's own request.
 */
final class OpinionRequests {

    /** polls per page */
    private static final int PAGE = 20;
    private static final String MULTIPLE_CHOICE = "MULTIPLE_CHOICE";

    private final HostServer mServer;
    private final State mState;

    private OpinionRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        OpinionRequests r = new OpinionRequests(server);
        server.on("b/m/v1/opinion_get", r::opinions);
        server.on("b/m/v1/opinion_specific", r::specific);
        server.on("b/m/v1/opinion_query", r::query);
        server.on("b/m/v1/opinion_mine", r::mine);
        server.on("b/m/v1/opinion_results", r::results);
        server.on("b/m/v1/opinion_vote", r::vote);
        server.on("b/m/v1/admin_opinion_publish", r::publish);
    }

    private static String type(JsonObject p) {
        return p.has("type") ? p.get("type").getAsString() : "MULTI";
    }

    private static JsonObject votes(JsonObject p) {
        return p.has("votes") ? p.getAsJsonObject("votes") : new JsonObject();
    }

    /** the options of a poll with their vote counts, in the app's PollOption form */
    private static JsonArray options(JsonObject p) {
        List<String> choices = State.strings(p, "choices");
        int[] counts = new int[choices.size()];
        for (JsonElement vote : votes(p).asMap().values()) {
            for (JsonElement option : vote.isJsonArray() ? vote.getAsJsonArray() : List.of(vote)) {
                if (option.getAsInt() >= 0 && option.getAsInt() < counts.length) {
                    counts[option.getAsInt()]++;
                }
            }
        }
        JsonArray options = new JsonArray();
        for (int i = 0; i < choices.size(); i++) {
            JsonObject option = new JsonObject();
            option.addProperty("i", i);
            option.addProperty("t", choices.get(i));
            option.addProperty("v", counts[i]);
            options.add(option);
        }
        return options;
    }

    /** a poll in the app's form, "v" the user's vote (-1, or [] for MULTIPLE_CHOICE, for none) */
    private JsonObject pollIf(JsonObject p, String userId) {
        JsonObject o = new JsonObject();
        String topic = p.get("topic").getAsString();
        o.addProperty("p", topic);
        o.addProperty("t", p.get("question").getAsString());
        o.addProperty("x", p.has("text") ? p.get("text").getAsString() : "");
        o.addProperty("q", type(p));
        o.add("g", p.get("tags").deepCopy());
        o.add("o", options(p));
        o.addProperty("n", p.get("creator").getAsString());
        o.addProperty("d", mState.name(p.get("creator").getAsString()));
        o.addProperty("y", p.get("timestamp").getAsLong());
        o.addProperty("c", mState.comments(topic));
        o.addProperty("b", true);
        JsonElement mine = votes(p).get(userId);
        if (mine != null) {
            o.add("v", mine.deepCopy());
        } else if (type(p).equals(MULTIPLE_CHOICE)) {
            o.add("v", new JsonArray());
        } else {
            o.addProperty("v", -1);
        }
        return o;
    }

    private void answerPolls(Request request, String type, long requestId, Stream<JsonObject> polls) {
        JsonArray o = new JsonArray();
        polls.forEach(p -> o.add(pollIf(p, request.user())));
        JsonObject m = HostServer.response(type, HostServer.OK, requestId);
        m.add("o", o);
        mServer.answer(request, m);
    }

    /** the polls of the topics "p" the user sees */
    private Stream<JsonObject> asked(Request request) {
        List<String> topics = State.strings(request.body(), "p");
        return mState.visible(mState.mPolls, request.user()).filter(p -> topics.contains(p.get("topic").getAsString()));
    }

    /** b/m/v1/opinion_get {"y": seconds, "g": tags}: OPINIONS {"o": [poll]}, a page older than y */
    private void opinions(Request request) {
        answerPolls(request, "OPINIONS", -1, mState.page(mState.mPolls, request.user(), request.body(), PAGE));
    }

    /** b/m/v1/opinion_specific {"p": [topics], "ri"}: SPECIFIC_OPINIONS {"o": [poll]} */
    private void specific(Request request) {
        answerPolls(request, "SPECIFIC_OPINIONS", request.requestId(), asked(request));
    }

    /** b/m/v1/opinion_query {"h": word, "n": limit, "ri"}: QUERY_OPINIONS {"o": [polls whose question or text holds the word]} */
    private void query(Request request) {
        JsonObject body = request.body();
        String word = body.has("h") ? body.get("h").getAsString().toLowerCase() : "";
        int limit = body.has("n") && body.get("n").getAsInt() > 0 ? body.get("n").getAsInt() : PAGE;
        answerPolls(request, "QUERY_OPINIONS", request.requestId(), mState.page(mState.mPolls, request.user(), new JsonObject(), Integer.MAX_VALUE)
                .filter(p -> (p.get("question").getAsString() + "\n" + (p.has("text") ? p.get("text").getAsString() : ""))
                        .toLowerCase().contains(word))
                .limit(limit));
    }

    /** b/m/v1/opinion_mine {"y": seconds}: MY_OPINIONS {"o": [a page of the polls the user made, older than y]} */
    private void mine(Request request) {
        long until = request.body().has("y") ? request.body().get("y").getAsLong() : Long.MAX_VALUE;
        answerPolls(request, "MY_OPINIONS", -1, mState.mPolls.stream()
                .filter(p -> p.get("creator").getAsString().equals(request.user()))
                .filter(p -> p.get("timestamp").getAsLong() < until)
                .sorted(Comparator.comparingLong((JsonObject p) -> p.get("timestamp").getAsLong()).reversed())
                .limit(PAGE));
    }

    /** b/m/v1/opinion_results {"p": [topics]}: OPINION_RESULTS {"r": [{"p", "o": [PollOption]}]} */
    private void results(Request request) {
        JsonArray results = new JsonArray();
        asked(request).forEach(p -> {
            JsonObject r = new JsonObject();
            r.add("p", p.get("topic"));
            r.add("o", options(p));
            results.add(r);
        });
        JsonObject m = HostServer.response("OPINION_RESULTS", HostServer.OK, -1);
        m.add("r", results);
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/opinion_vote {"p", "v": option id, or [option ids] for MULTIPLE_CHOICE, "ri"}: counts
     * the user's vote; OPINION_VOTE {"p", "o": [PollOption]} with the request's ri to the client and
     * with ri -1 to the poll's topic. A user who has voted gets ALREADY_VOTED {"p", "v": the earlier
     * vote}.
     */
    private void vote(Request request) {
        JsonObject body = request.body();
        String topic = body.has("p") ? body.get("p").getAsString() : "";
        JsonObject p = mState.visible(mState.mPolls, request.user())
                .filter(o -> o.get("topic").getAsString().equals(topic)).findFirst().orElse(null);
        if (p == null || !body.has("v")) {
            mServer.refuse(request, "OPINION_VOTE");
            return;
        }
        JsonObject votes = votes(p);
        if (votes.has(request.user())) {
            JsonObject m = HostServer.response("ALREADY_VOTED", HostServer.OK, request.requestId());
            m.add("p", p.get("topic"));
            m.add("v", votes.get(request.user()).deepCopy());
            mServer.answer(request, m);
            return;
        }
        JsonElement vote = body.get("v");
        boolean multipleChoice = type(p).equals(MULTIPLE_CHOICE);
        List<Integer> options = new ArrayList<>();
        (vote.isJsonArray() ? vote.getAsJsonArray().asList() : List.of(vote)).forEach(v -> options.add(v.getAsInt()));
        int count = State.strings(p, "choices").size();
        if (vote.isJsonArray() != multipleChoice || options.isEmpty() || new HashSet<>(options).size() != options.size()
                || options.stream().anyMatch(i -> i < 0 || i >= count)) {
            mServer.refuse(request, "OPINION_VOTE");
            return;
        }
        votes.add(request.user(), vote.deepCopy());
        p.add("votes", votes);
        JsonObject m = HostServer.response("OPINION_VOTE", HostServer.OK, request.requestId());
        m.add("p", p.get("topic"));
        m.add("o", options(p));
        mServer.answer(request, m);
        JsonObject broadcast = m.deepCopy();
        broadcast.addProperty("ri", -1);
        mServer.publish(topic, mServer.envelope(broadcast));
    }

    /**
     * b/m/v1/admin_opinion_publish {"t": question, "x": text, "q": PollType (default MULTI), "o":
     * [option texts], "g": [tags]}, from an admin only: a new poll (topic g/v/&lt;n&gt;, now) is
     * pushed as the poll plus "mt" OPINION to every holder of its tags; a refused request is only
     * logged
     */
    private void publish(Request request) {
        JsonObject body = request.body();
        List<String> tags = State.strings(body, "g");
        if (!mState.isAdmin(request.user()) || tags.isEmpty() || !mState.mTags.keySet().containsAll(tags)
                || State.strings(body, "o").isEmpty()) {
            HostServer.log("admin_opinion_publish of " + request.user() + " refused");
            return;
        }
        JsonObject p = new JsonObject();
        p.addProperty("topic", mState.newTopic("g/v/"));
        p.add("tags", body.get("g"));
        p.addProperty("creator", request.user());
        p.addProperty("question", body.has("t") ? body.get("t").getAsString() : "");
        p.addProperty("text", body.has("x") ? body.get("x").getAsString() : "");
        p.addProperty("type", body.has("q") ? body.get("q").getAsString() : "MULTI");
        p.add("choices", body.get("o"));
        p.addProperty("timestamp", HostServer.nowMicros() / 1000000);
        mState.mPolls.add(p);
        for (String user : mState.holders(tags)) {
            JsonObject m = pollIf(p, user);
            m.addProperty("mt", "OPINION");
            mServer.push(user, m);
        }
    }
}
