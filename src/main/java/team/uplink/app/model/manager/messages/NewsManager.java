/*
 * Sends news requests over MQTT and folds the server's replies into the local news database, then
 * announces each change through MessageBroadcaster. Each send method wraps a request object, or a
 * fixed literal, into a payload and publishes it on a fixed topic, and four of them draw a fresh
 * message id from DbManager first. Each handler returns at once when the user has news disabled,
 * parses the JSON, takes its "m" member and deserializes it with the shared Gson from
 * MyMessageManager. Most handlers also check the status code before merging into stored News rows
 * and broadcasting. handleGetNews chains further requests (getLikes, getNewsConfirmed) whose reply
 * types are the ones handleNewsLikes and handleNewsConfirmed parse. Exceptions raised inside a
 * handler's try block go to MyMessageManager.handleError, tagged with the handler's MessageType.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.news.GetNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.GetSpecificNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsLikeMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsLikesResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsReadMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsReadResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsResponse;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsResponse;
import team.uplink.app.mqtt.objects.messages.news.SpecificNewsResponse;

/**
 * Holds no fields and has only static methods, so all state it reads or changes lives in
 * DbManager, MyUserManager and the other singletons it calls.
 */
public class NewsManager {

    /**
     * Draws a new id from DbManager on every call, so each read mark carries its own id; the reply
     * handlers later branch on the sign of the id they receive.
     */
    public static void sendNewsRead(IMqttClient client, String topic) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "t/m/v1/news_read",
                MessagePayloadCreator.getBytes(new NewsReadMessage(topic, mid)), false, 2);
    }

    public static void sendNewsLike(IMqttClient client, String topic, boolean like) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "t/m/v1/news_like",
                MessagePayloadCreator.getBytes(new NewsLikeMessage(topic, like, mid)), false, 2);
    }

    /**
     * Sends the user's confirm or decline for one news topic; handleNewsConfirm reads the
     * NewsConfirmResponse type that comes back.
     */
    public static void sendNewsConfirm(IMqttClient client, String topic, boolean confirm) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/news_confirm",
                MessagePayloadCreator.getBytes(new NewsConfirmMessage(topic, confirm, mid)), false, 2);
    }

    /**
     * Requests the confirmed news for the given tags; handleNewsConfirmed parses the matching
     * NewsGetConfirmedResponse type, and handleGetNews calls this with null tags after a full
     * fetch.
     */
    public static void getNewsConfirmed(IMqttClient client, List<String> tags) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/news_confirmed",
                MessagePayloadCreator.getBytes(new NewsGetConfirmedMessage(tags, mid)), false, 2);

    }

    /**
     * Unlike the four methods above, this request and the next two carry no id drawn from
     * DbManager.
     */
    public static void getNews(IMqttClient client, long timestamp, List<String> tags) {
        MyMessageManager.send(client, "b/m/v1/news_request",
                MessagePayloadCreator.getBytes(new GetNewsMessage(timestamp, tags)), false, 2);
    }

    /**
     * Sends a hashtag search limited to limit results from the given timestamp; the answer is
     * handled by handleQueryNews, which only broadcasts it and stores nothing.
     */
    public static void queryNews(IMqttClient client, long timestamp, String hashTag, int limit, List<String> tags) {
        MyMessageManager.send(client, "b/m/v1/news_query",
                MessagePayloadCreator.getBytes(new QueryNewsMessage(timestamp, hashTag, limit, tags)), false, 2);
    }


    /**
     * Passes -1L as the message id instead of drawing one from DbManager as sendNewsRead does.
     */
    public static void getSpecificNews(IMqttClient client, List<String> topics) {
        MyMessageManager.send(client, "b/m/v1/news_specific",
                MessagePayloadCreator.getBytes(new GetSpecificNewsMessage(topics, -1L)), false, 2);
    }

    public static void getLikes(IMqttClient client) {
        // Sends a fixed literal payload rather than a MessagePayloadCreator object, and passes 1
        // as the last argument where every other sender passes 2.
        MyMessageManager.send(client, "b/m/v1/news_likes", "n_k".getBytes(), false, 1);
    }


    // only responses with a negative id update the stored read count
    public static void handleNewsRead(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        // The reply body sits under the top-level "m" member; every handler below extracts it the
        // same way.
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // Gson.fromJson returns null for a missing "m" member, so such a message ends at the
            // null check without an error.
            NewsReadResponse response = g.fromJson(m, NewsReadResponse.class);
            if (response == null) {
                return;
            }

            // A reply with a non-OK status stops here; what, if anything, is reported for it is
            // left to isStatusCodeOk.
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            // Example: stored readCount 4, reply id -3 and count 7 gives readCount 7 and a
            // broadcast of the topic with 7; the same reply with id 5 changes nothing.
            if (response.getId() < 0) {
                // A topic that is not stored is ignored; no row is created from a read reply.
                News n = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                if (n != null) {
                    n.setReadCount(response.getCount());
                    DbManager.getInstance().insertNews(n, false);
                    MessageBroadcaster.broadcastNewsRead(response.getTopic(), response.getCount());
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_READ, e);
        }
    }

    // a non-negative id answers our own like request, so the like state is toggled
    public static void handleNewsLike(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // Like replies are read through NewsReadResponse too; only topic, count, id and status
            // are used.
            NewsReadResponse response = g.fromJson(m, NewsReadResponse.class);
            if (response == null) {
                return;
            }

            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            News n = DbManager.getInstance().getNewsWithTopic(response.getTopic());
            if (n != null) {
                if (response.getId() >= 0) {
                    // The new like state is the inverse of the stored one, not a value from the
                    // reply. Example: stored like false and likesCount 10, reply id 12 and count
                    // 11 gives like true, likesCount 11 and a broadcast flagged true.
                    boolean like = !n.isLike();
                    n.setLike(like);
                    n.setLikesCount(response.getCount());

                    DbManager.getInstance().insertNews(n, false);
                    MessageBroadcaster.broadcastNewsLike(response.getTopic(), response.getCount(), true);
                } else {
                    // For a negative id only the count changes and the stored like flag is kept;
                    // the broadcast is flagged false.
                    n.setLikesCount(response.getCount());
                    DbManager.getInstance().insertNews(n, false);
                    MessageBroadcaster.broadcastNewsLike(response.getTopic(), response.getCount(), false);
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_LIKE, e);
        }
    }

    // Get all news
    public static void handleGetNews(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NewsResponse response = g.fromJson(m, NewsResponse.class);
            if (response == null) {
                return;
            }

            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            // Copies the local-only fields (media download status, confirmed) from any stored row
            // onto the incoming object, so the stored rows keep those values after
            // insertNewsListIf writes the list.
            for (NewsIf n : response.getNews()) {
                if (n != null) {
                    News s = DbManager.getInstance().getNewsWithTopic(n.getTopic());
                    if (s != null) {
                        n.setMediaDownloadStatus(s.getMediaDownloadStatus());
                        n.setConfirmed(s.isConfirmed());
                    }
                }
            }

            DbManager.getInstance().insertNewsListIf(response.getNews());

            // ask for current likes for each news
            // ask for the confirmed list (all confirmed)
            getLikes(null);
            getNewsConfirmed(null, null);

            MessageBroadcaster.broadcastGetNews();

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GET_NEWS, e);
        }
    }

    // Query news
    public static void handleQueryNews(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            QueryNewsResponse response = g.fromJson(m, QueryNewsResponse.class);
            if (response == null) {
                return;
            }

            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            List<News> news = new ArrayList<>();
            News n;

            // A stored row is preferred over the received data, so its local like, confirmed and
            // media status show in the result; only topics not stored get a News built from the
            // reply.
            for (NewsIf s : response.getNews()) {
                News useless = DbManager.getInstance().getNewsWithTopic(s.getTopic());
                if (useless != null) {
                    news.add(useless);
                } else {
                    // The boolean built from the confirmation type is true only for a CONFIRM news
                    // not yet confirmed. Example: CONFIRM and unconfirmed gives true, CONFIRM and
                    // confirmed gives false, any other type gives false. Media starts as
                    // NOT_DOWNLOADED, and the current time is passed in as well.
                    n = new News(s.getTopic(), s.getTitle(), s.getText(),
                            s.getMedia(), s.getTimestamp(), s.getCreator(), s.getCreatorName(),
                            TagsHelper.getTags(s.getTags(), true), s.getType(), s.getReadCount(),
                            s.getLikesCount(), s.getCommentsCount(), s.isPush(),
                            s.isBoardActive(), System.currentTimeMillis(), s.getConfirmationType(),
                            s.isConfirmed(), s.getConfirmationType() == NewsConfirmationType.CONFIRM && !s.isConfirmed(),
                            MediaDownloadStatus.NOT_DOWNLOADED, s.getAttachments());
                    news.add(n);
                }
            }

            // Sorted by News's natural ordering; the list is broadcast as JSON and never written
            // to the database.
            Collections.sort(news);

            MessageBroadcaster.broadcastNewsQuery(g.toJson(news));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.QUERY_NEWS, e);
        }
    }

    // get a number of specific news
    public static void handleSpecificNews(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            SpecificNewsResponse response = g.fromJson(m, SpecificNewsResponse.class);

            if (response == null) {
                return;
            }

            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            List<News> news = new ArrayList<>();

            News n;
            // Unlike handleQueryNews, every entry is built fresh from the reply without looking up
            // stored rows, so local like or media state is not reflected; nothing is stored or
            // sorted, and the order stays as received.
            for (NewsIf s : response.getNews()) {
                n = new News(s.getTopic(), s.getTitle(), s.getText(),
                        s.getMedia(), s.getTimestamp(), s.getCreator(), s.getCreatorName(),
                        TagsHelper.getTags(s.getTags(), true), s.getType(), s.getReadCount(),
                        s.getLikesCount(), s.getCommentsCount(), s.isPush(),
                        s.isBoardActive(), System.currentTimeMillis(), s.getConfirmationType(),
                        s.isConfirmed(), s.getConfirmationType() == NewsConfirmationType.CONFIRM && !s.isConfirmed(),
                        MediaDownloadStatus.NOT_DOWNLOADED, s.getAttachments());
                news.add(n);
            }

            MessageBroadcaster.broadcastSpecificNews(g.toJson(news));

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.SPECIFIC_NEWS, e);
        }
    }

    public static void handleNewsLikes(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NewsLikesResponse response = g.fromJson(m, NewsLikesResponse.class);

            if (response == null) {
                return;
            }

            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            // The reply lists the liked topics; only those already stored are found and marked.
            // Example: topics [a, b] with only a stored marks a alone. Rows missing from the list
            // keep whatever like flag they had.
            List<News> likes = DbManager.getInstance().getNews(response.getTopics());
            for (News n : likes) {
                n.setLike(true);
            }
            // All changed rows are written back in one insertNews call with the whole list.
            DbManager.getInstance().insertNews(likes, false);

            MessageBroadcaster.broadcastMinionResponse(response.getType());

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_LIKES, e);
        }
    }

    public static void handleNewsPublished(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // A published news arrives as a bare NewsIf directly under "m", with no status code to
            // check.
            NewsIf n = g.fromJson(m, NewsIf.class);

            if (n == null) {
                return;
            }

            News useless = DbManager.getInstance().getNewsWithTopic(n.getTopic());
            // Only a topic not stored before raises a notification at NEWS_INDEX and a publish
            // broadcast, so a repeated publish of the same topic does not notify twice.
            if (useless == null) {
                DbManager.getInstance().insertNewsIf(n);
                NotificationsManager.getInstance().addNotification(NotificationsManager.NEWS_INDEX);
                MessageBroadcaster.broadcastNewsPublished(n.getTopic());
            } else {
                // For a known topic the local media download status and confirmed flag are kept
                // and the row is rewritten silently, with no broadcast.
                n.setMediaDownloadStatus(useless.getMediaDownloadStatus());
                n.setConfirmed(useless.isConfirmed());
                DbManager.getInstance().insertNewsIf(n);
            }

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_TEXT, e);
        }
    }

    public static void handleNewsEavesdropper(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NewsEavesdropperMessage msg = g.fromJson(m, NewsEavesdropperMessage.class);

            if (msg == null) {
                return;
            }

            // Updates only the stored comment count from the message; like the publish handler,
            // there is no status code check.
            News s = DbManager.getInstance().getNewsWithTopic(msg.getTopic());
            s.setCommentsCount(msg.getCount());
            DbManager.getInstance().insertNews(s, false);

            MessageBroadcaster.broadcastNewsEavesdropper(msg.getTopic(), msg.getCount());

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_EAVESDROPPER, e);
        }
    }

    public static void handleNewsDeleted(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        MyMessageManager.getInstance().getGson();
        //topic
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // The deleted topic is the string under "p" inside "m".
            String topic = m.getAsJsonObject().get("p").getAsString();
            if (topic == null) {
                return;
            }
            DbManager.getInstance().deleteNews(topic);
            MessageBroadcaster.broadcastNewsDeleted(topic);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_DELETE, e);
        }
    }

    public static void handleNewsUpdated(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // An updated news is nested one level deeper than a published one, under "m" then "n".
            NewsIf n = g.fromJson(m.getAsJsonObject().get("n"), NewsIf.class);
            if (n == null) {
                return;
            }

            // keep the locally known counters and states
            News useless = DbManager.getInstance().getNewsWithTopic(n.getTopic());
            // The read, like and comment counts sent in the update are discarded when a stored row
            // exists; a topic not stored is inserted exactly as received. The update broadcast
            // follows in both cases.
            if (useless != null) {
                n.setReadCount(useless.getReadCount());
                n.setLikesCount(useless.getLikesCount());
                n.setCommentsCount(useless.getCommentsCount());
                n.setMediaDownloadStatus(useless.getMediaDownloadStatus());
                n.setConfirmed(useless.isConfirmed());
            }

            DbManager.getInstance().insertNewsIf(n);
            MessageBroadcaster.broadcastNewsUpdated(n.getTopic());

        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_UPDATE, e);
        }

    }

    public static void handleNewsConfirm(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NewsConfirmResponse confirmResponse = g.fromJson(m, NewsConfirmResponse.class);
            if (confirmResponse == null) {
                return;
            }

            // Switches on the status code directly instead of calling isStatusCodeOk, so that a
            // failed reply can be reported through broadcastError. Replies with a negative id are
            // ignored in both branches.
            switch (confirmResponse.getStatusCode()) {

                case OK:
                    if (confirmResponse.getId() >= 0) {
                        News n = DbManager.getInstance().getNewsWithTopic(confirmResponse.getTopic());
                        // Sticky is always set to the inverse of confirmed. Example: confirmed
                        // true gives sticky false; a declined confirm leaves the news sticky.
                        n.setConfirmed(confirmResponse.isConfirmed());
                        n.setSticky(!confirmResponse.isConfirmed());
                        DbManager.getInstance().insertNews(n, false);
                        MessageBroadcaster.broadcastNewsConfirm(confirmResponse.getTopic(), confirmResponse.isConfirmed());
                    }
                    break;

                default:
                    if (confirmResponse.getId() >= 0) {
                        MessageBroadcaster.broadcastError(confirmResponse.getStatusCode(), confirmResponse.getType());
                    }
                    break;
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_CONFIRM, e);
        }
    }

    public static void handleNewsConfirmed(String message) {
        if (!MyUserManager.getInstance().areNewsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NewsGetConfirmedResponse confirmResponse = g.fromJson(m, NewsGetConfirmedResponse.class);
            if (confirmResponse == null || !MyMessageManager.isStatusCodeOk(confirmResponse.getStatusCode(), confirmResponse.getType())) {
                return;
            }

            // Every stored news listed in the reply becomes confirmed and not sticky; stored news
            // missing from the list are not changed.
            List<News> setConfirmed = DbManager.getInstance().getNews(confirmResponse.getTopics());
            for (News n : setConfirmed) {
                n.setConfirmed(true);
                n.setSticky(false);
            }
            DbManager.getInstance().insertNews(setConfirmed, false);

            // Broadcasts only the response type, as handleNewsLikes does, not the topics that
            // changed.
            MessageBroadcaster.broadcastMinionResponse(confirmResponse.getType());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.NEWS_CONFIRMED, e);
        }
    }
}
