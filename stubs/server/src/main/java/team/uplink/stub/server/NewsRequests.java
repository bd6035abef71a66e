package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stands in for the company server's handling of the reads of news and polls the login makes
 * (NewsManager.getNews, getLikes, getNewsConfirmed; OpinionsManager.getOpinions). A user sees the
 * news and polls of the tags the user holds. Likes, confirmations and votes are kept in the seed
 * entries: "likes" and "confirmed" (user ids), "votes" (user id -> option index, or a list of
 * them for a MULTIPLE_CHOICE poll).
 */
final class NewsRequests {

    /** news items or polls per page */
    private static final int PAGE = 20;

    private final HostServer mServer;
    private final State mState;

    private NewsRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        NewsRequests r = new NewsRequests(server);
        server.on("b/m/v1/news_request", r::news);
        server.on("b/m/v1/news_likes", r::likes);
        server.on("b/m/v1/news_confirmed", r::confirmed);
        server.on("b/m/v1/opinion_get", r::opinions);
    }

    /** the items of the user's tags (and of the asked tags "g" when given) older than "y", newest first */
    private Stream<JsonObject> page(List<JsonObject> items, String user, JsonObject body) {
        long until = body.has("y") ? body.get("y").getAsLong() : Long.MAX_VALUE;
        List<String> tags = State.strings(body, "g");
        return visible(items, user)
                .filter(o -> tags.isEmpty() || State.strings(o, "tags").stream().anyMatch(tags::contains))
                .filter(o -> o.get("timestamp").getAsLong() < until)
                .sorted(Comparator.comparingLong((JsonObject o) -> o.get("timestamp").getAsLong()).reversed())
                .limit(PAGE);
    }

    private Stream<JsonObject> visible(List<JsonObject> items, String user) {
        return items.stream().filter(o -> mState.holdsAny(user, State.strings(o, "tags")));
    }

    /** b/m/v1/news_request {"y": µs, "g": tags}: GET_NEWS {"n": [NewsIf]} */
    private void news(Request request) {
        JsonArray news = new JsonArray();
        page(mState.mNews, request.user(), request.body()).forEach(n -> {
            JsonObject o = new JsonObject();
            o.addProperty("p", n.get("topic").getAsString());
            o.addProperty("t", n.get("title").getAsString());
            o.addProperty("x", n.get("text").getAsString());
            o.addProperty("y", n.get("timestamp").getAsLong());
            o.addProperty("s", n.get("creator").getAsString());
            o.addProperty("d", mState.name(n.get("creator").getAsString()));
            o.add("g", n.get("tags").deepCopy());
            o.addProperty("ty", n.has("type") ? n.get("type").getAsString() : "NEWS_TEXT");
            o.addProperty("r", State.strings(n, "readers").size());
            o.addProperty("l", State.strings(n, "likes").size());
            o.addProperty("b", true);
            news.add(o);
        });
        JsonObject m = HostServer.response("GET_NEWS", HostServer.OK, -1);
        m.add("n", news);
        mServer.answer(request, m);
    }

    /** b/m/v1/news_likes, payload "n_k": NEWS_LIKES {"p": [topics of the news the user likes]} */
    private void likes(Request request) {
        JsonObject m = HostServer.response("NEWS_LIKES", HostServer.OK, -1);
        m.add("p", topics(mState.mNews, request.user(), "likes"));
        mServer.answer(request, m);
    }

    /** b/m/v1/news_confirmed {"g", "ri"}: NEWS_CONFIRMED {"p": [topics the user confirmed]} */
    private void confirmed(Request request) {
        JsonObject m = HostServer.response("NEWS_CONFIRMED", HostServer.OK, request.requestId());
        m.add("p", topics(mState.mNews, request.user(), "confirmed"));
        mServer.answer(request, m);
    }

    private JsonArray topics(List<JsonObject> items, String user, String usersKey) {
        JsonArray topics = new JsonArray();
        visible(items, user).filter(o -> State.strings(o, usersKey).contains(user))
                .forEach(o -> topics.add(o.get("topic").getAsString()));
        return topics;
    }

    /**
     * b/m/v1/opinion_get {"y": µs, "g": tags}: OPINIONS {"o": [poll]}; a poll's type is its "type"
     * (default MULTI), its options count the votes, "v" is the user's vote (-1 / [] for none)
     */
    private void opinions(Request request) {
        JsonArray polls = new JsonArray();
        page(mState.mPolls, request.user(), request.body()).forEach(p -> {
            String type = p.has("type") ? p.get("type").getAsString() : "MULTI";
            boolean multipleChoice = type.equals("MULTIPLE_CHOICE");
            JsonObject votes = p.has("votes") ? p.getAsJsonObject("votes") : new JsonObject();
            List<String> choices = State.strings(p, "choices");
            int[] counts = new int[choices.size()];
            for (String voter : votes.keySet()) {
                JsonElement vote = votes.get(voter);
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
            JsonObject o = new JsonObject();
            o.addProperty("p", p.get("topic").getAsString());
            o.addProperty("t", p.get("question").getAsString());
            o.addProperty("x", p.has("text") ? p.get("text").getAsString() : "");
            o.addProperty("q", type);
            o.add("g", p.get("tags").deepCopy());
            o.add("o", options);
            o.addProperty("n", p.get("creator").getAsString());
            o.addProperty("d", mState.name(p.get("creator").getAsString()));
            o.addProperty("y", p.get("timestamp").getAsLong());
            o.addProperty("b", true);
            JsonElement mine = votes.get(request.user());
            if (mine != null) {
                o.add("v", mine.deepCopy());
            } else if (multipleChoice) {
                o.add("v", new JsonArray());
            } else {
                o.addProperty("v", -1);
            }
            polls.add(o);
        });
        JsonObject m = HostServer.response("OPINIONS", HostServer.OK, -1);
        m.add("o", polls);
        mServer.answer(request, m);
    }
}
