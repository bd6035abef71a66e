package team.uplink.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stands in for the company server's news (NewsManager). A user sees the news of the tags the user
 * holds. Reads, likes and confirmations are kept per user in the news entries: "readers", "likes"
 * and "confirmed" (user ids); the comments are the chat messages on the news item's topic. An
 * admin (seed role ADMIN) publishes news with b/m/v1/admin_news_publish, the stand-in's own
 * request. Times of news items are seconds (the app's News timestamps); a seed item's header
 * "media" (BaseMedia {"t", "s", "p"}) and "attachments" (BaseMedia {"t", "s"}) are served under
 * /v1/n when they carry a "content" or a "file" (a placeholder of the stand-in's resources/media).
 */
final class NewsRequests {

    /** news items per page */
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
        server.on("b/m/v1/news_query", r::query);
        server.on("b/m/v1/news_specific", r::specific);
        server.on("b/m/v1/news_likes", r::likes);
        server.on("b/m/v1/news_confirmed", r::confirmed);
        server.on("t/m/v1/news_read", r::read);
        server.on("t/m/v1/news_like", r::like);
        server.on("b/m/v1/news_confirm", r::confirm);
        server.on("b/m/v1/admin_news_publish", r::publish);
    }

    /**
     * keeps the seed media and attachments that have a "content" or a "file" as files of /v1/n (a
     * video's "preview" file under its src plus "-preview.jpeg", where the app loads it), and so
     * the document of a PDF news item (its "content", under its text, the document's id)
     */
    static void storeAttachments(HostServer server) throws IOException {
        for (JsonObject n : server.mState.mNews) {
            if (n.has("content")) {
                server.mMedia.store("n", n.get("topic").getAsString(), n.get("text").getAsString(),
                        n.get("content").getAsString().getBytes(StandardCharsets.UTF_8), "application/pdf");
            }
            JsonArray all = n.has("attachments") ? n.getAsJsonArray("attachments").deepCopy() : new JsonArray();
            if (n.has("media")) {
                all.add(n.get("media"));
            }
            for (JsonElement a : all) {
                JsonObject media = a.getAsJsonObject();
                String src = media.get("s").getAsString();
                if (media.has("content")) {
                    server.mMedia.store("n", n.get("topic").getAsString(), src,
                            media.get("content").getAsString().getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                }
                if (media.has("file")) {
                    server.mMedia.store("n", n.get("topic").getAsString(), src, resource(media, "file"), "application/octet-stream");
                }
                if (media.has("preview")) {
                    server.mMedia.store("n", n.get("topic").getAsString(), src + "-preview.jpeg", resource(media, "preview"), "application/octet-stream");
                }
            }
        }
    }

    /** the placeholder file of resources/media that a seed media names under the key */
    private static byte[] resource(JsonObject media, String key) throws IOException {
        try (InputStream in = NewsRequests.class.getResourceAsStream("/media/" + media.get(key).getAsString())) {
            return in.readAllBytes();
        }
    }

    /** a seed media as the app's BaseMedia, without the stand-in's own keys */
    private static JsonObject baseMedia(JsonElement seedMedia) {
        JsonObject media = seedMedia.getAsJsonObject().deepCopy();
        media.remove("content");
        media.remove("file");
        media.remove("preview");
        return media;
    }

    /** a news item in the app's NewsIf form */
    private JsonObject newsIf(JsonObject n) {
        String topic = n.get("topic").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("p", topic);
        o.addProperty("t", n.get("title").getAsString());
        o.addProperty("x", n.get("text").getAsString());
        if (n.has("media")) {
            o.add("m", baseMedia(n.get("media")));
        }
        o.addProperty("y", n.get("timestamp").getAsLong());
        o.addProperty("s", n.get("creator").getAsString());
        o.addProperty("d", mState.name(n.get("creator").getAsString()));
        o.add("g", n.get("tags").deepCopy());
        o.addProperty("ty", n.has("type") ? n.get("type").getAsString() : "NEWS_TEXT");
        o.addProperty("r", State.strings(n, "readers").size());
        o.addProperty("l", State.strings(n, "likes").size());
        o.addProperty("c", mState.comments(topic));
        o.addProperty("u", n.has("push") && n.get("push").getAsBoolean());
        o.addProperty("b", true);
        o.addProperty("o", n.has("confirmation") ? n.get("confirmation").getAsString() : "NONE");
        if (n.has("attachments")) {
            JsonArray attachments = new JsonArray();
            for (JsonElement a : n.getAsJsonArray("attachments")) {
                attachments.add(baseMedia(a));
            }
            o.add("f", attachments);
        }
        return o;
    }

    private void answerNews(Request request, String type, long requestId, Stream<JsonObject> items) {
        JsonArray news = new JsonArray();
        items.forEach(n -> news.add(newsIf(n)));
        JsonObject m = HostServer.response(type, HostServer.OK, requestId);
        m.add("n", news);
        mServer.answer(request, m);
    }

    /** the news item of a topic if the user sees it, else null */
    private JsonObject visible(String userId, JsonObject body) {
        String topic = body.has("p") ? body.get("p").getAsString() : "";
        return mState.visible(mState.mNews, userId).filter(n -> n.get("topic").getAsString().equals(topic))
                .findFirst().orElse(null);
    }

    /** b/m/v1/news_request {"y": seconds, "g": tags}: GET_NEWS {"n": [NewsIf]}, a page older than y */
    private void news(Request request) {
        answerNews(request, "GET_NEWS", -1, mState.page(mState.mNews, request.user(), request.body(), PAGE));
    }

    /**
     * b/m/v1/news_query {"y", "h": hash tag, "n": limit, "g"}: QUERY_NEWS {"n": [NewsIf]}, the news
     * older than y whose title or text holds the word (without its '#')
     */
    private void query(Request request) {
        JsonObject body = request.body();
        String word = body.has("h") ? body.get("h").getAsString().replaceFirst("^#", "").toLowerCase() : "";
        int limit = body.has("n") && body.get("n").getAsInt() > 0 ? body.get("n").getAsInt() : PAGE;
        answerNews(request, "QUERY_NEWS", -1, mState.page(mState.mNews, request.user(), body, Integer.MAX_VALUE)
                .filter(n -> (n.get("title").getAsString() + "\n" + n.get("text").getAsString()).toLowerCase().contains(word))
                .limit(limit));
    }

    /** b/m/v1/news_specific {"p": [topics], "ri"}: SPECIFIC_NEWS {"n": [NewsIf]} */
    private void specific(Request request) {
        List<String> topics = State.strings(request.body(), "p");
        answerNews(request, "SPECIFIC_NEWS", request.requestId(), mState.visible(mState.mNews, request.user())
                .filter(n -> topics.contains(n.get("topic").getAsString())));
    }

    /** b/m/v1/news_likes, payload "n_k": NEWS_LIKES {"p": [topics of the news the user likes]} */
    private void likes(Request request) {
        JsonObject m = HostServer.response("NEWS_LIKES", HostServer.OK, -1);
        m.add("p", topics(request.user(), "likes"));
        mServer.answer(request, m);
    }

    /** b/m/v1/news_confirmed {"g", "ri"}: NEWS_CONFIRMED {"p": [topics the user confirmed]} */
    private void confirmed(Request request) {
        JsonObject m = HostServer.response("NEWS_CONFIRMED", HostServer.OK, request.requestId());
        m.add("p", topics(request.user(), "confirmed"));
        mServer.answer(request, m);
    }

    private JsonArray topics(String userId, String usersKey) {
        JsonArray topics = new JsonArray();
        mState.visible(mState.mNews, userId).filter(o -> State.strings(o, usersKey).contains(userId))
                .forEach(o -> topics.add(o.get("topic").getAsString()));
        return topics;
    }

    /** a count of a news item: {"mt", "sc", "ri", "p", "n"} (NewsReadResponse) */
    private static JsonObject count(String type, long requestId, JsonObject n, String usersKey) {
        JsonObject m = HostServer.response(type, HostServer.OK, requestId);
        m.add("p", n.get("topic"));
        m.addProperty("n", State.strings(n, usersKey).size());
        return m;
    }

    /**
     * t/m/v1/news_read {"p", "ri"}: the user has read it; NEWS_READ {"p", "n": readers} with the
     * request's ri to the client, and with ri -1 to the reader (who stores that one) and to its topic
     */
    private void read(Request request) {
        JsonObject n = visible(request.user(), request.body());
        if (n == null) {
            mServer.refuse(request, "NEWS_READ");
            return;
        }
        State.setListed(n, "readers", request.user(), true);
        mServer.answer(request, count("NEWS_READ", request.requestId(), n, "readers"));
        mServer.push(request.user(), count("NEWS_READ", -1, n, "readers"));
        mServer.publish(n.get("topic").getAsString(), mServer.envelope(count("NEWS_READ", -1, n, "readers")));
    }

    /**
     * t/m/v1/news_like {"p", "l": like, "ri"}: the user likes it or not; NEWS_LIKE {"p", "n": likes}
     * with the request's ri to the client and with ri -1 to its topic
     */
    private void like(Request request) {
        JsonObject body = request.body();
        JsonObject n = visible(request.user(), body);
        if (n == null) {
            mServer.refuse(request, "NEWS_LIKE");
            return;
        }
        State.setListed(n, "likes", request.user(), body.has("l") && body.get("l").getAsBoolean());
        mServer.answer(request, count("NEWS_LIKE", request.requestId(), n, "likes"));
        mServer.publish(n.get("topic").getAsString(), mServer.envelope(count("NEWS_LIKE", -1, n, "likes")));
    }

    /** b/m/v1/news_confirm {"p", "f": confirm, "ri"}: NEWS_CONFIRM {"p", "f": confirmed now} */
    private void confirm(Request request) {
        JsonObject body = request.body();
        JsonObject n = visible(request.user(), body);
        if (n == null) {
            mServer.refuse(request, "NEWS_CONFIRM");
            return;
        }
        State.setListed(n, "confirmed", request.user(), body.has("f") && body.get("f").getAsBoolean());
        JsonObject m = HostServer.response("NEWS_CONFIRM", HostServer.OK, request.requestId());
        m.add("p", n.get("topic"));
        m.addProperty("f", State.strings(n, "confirmed").contains(request.user()));
        mServer.answer(request, m);
    }

    /**
     * b/m/v1/admin_news_publish {"t": title, "x": text, "g": [tags], "ty": NEWS_TEXT (default),
     * NEWS_PDF or NEWS_LINK, "o": NewsConfirmationType or absent, "u": push (important) or absent},
     * from an admin only: a new news item (topic g/n/&lt;n&gt;, now) is pushed as NewsIf plus "mt"
     * (its type) to every holder of its tags; a refused request is only logged
     */
    private void publish(Request request) {
        JsonObject body = request.body();
        List<String> tags = State.strings(body, "g");
        if (!mState.isAdmin(request.user()) || tags.isEmpty() || !mState.mTags.keySet().containsAll(tags)) {
            HostServer.log("admin_news_publish of " + request.user() + " refused");
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("topic", mState.newTopic("g/n/"));
        n.add("tags", body.get("g"));
        n.addProperty("creator", request.user());
        n.addProperty("title", body.has("t") ? body.get("t").getAsString() : "");
        n.addProperty("text", body.has("x") ? body.get("x").getAsString() : "");
        n.addProperty("timestamp", HostServer.nowMicros() / 1000000);
        n.addProperty("type", body.has("ty") ? body.get("ty").getAsString() : "NEWS_TEXT");
        if (body.has("o")) {
            n.add("confirmation", body.get("o"));
        }
        n.addProperty("push", body.has("u") && body.get("u").getAsBoolean());
        mState.mNews.add(n);
        JsonObject m = newsIf(n);
        m.add("mt", m.get("ty"));
        mState.holders(tags).forEach(user -> mServer.push(user, m));
    }
}
