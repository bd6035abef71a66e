/*
 * Sends opinion (poll) requests over MQTT and handles the server's replies. Each request method
 * builds a message object, turns it into bytes with MessagePayloadCreator and publishes it through
 * MyMessageManager.send to a fixed "b/m/v1/opinion_*" topic. Each handle method takes a raw JSON
 * string and does nothing unless the user has opinions enabled. Otherwise it reads the payload
 * from the root member "m" and decodes it with the Gson shared by MyMessageManager. It then writes
 * the result through DbManager and reports it through MessageBroadcaster. Exceptions thrown inside
 * a handler's try block go to MyMessageManager.handleError, tagged with the handler's MessageType.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.opinion.AlreadyVoted;
import team.uplink.app.mqtt.objects.messages.opinion.AlreadyVotedMultipleChoice;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionResultsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetSpecificOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionResultsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.SpecificOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VoteMessage;
import team.uplink.app.mqtt.objects.messages.opinion.VoteResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VotesMessage;

/**
 * Most members are static, but getSpecificOpinions and queryOpinions are instance methods, so
 * callers need an OpinionsManager object for those two; no fields are kept, and all shared state
 * lives in the DbManager and MyUserManager singletons.
 */
public class OpinionsManager {
    /**
     * Asks for the user's own opinions, passing the timestamp straight into the request; the reply
     * is processed by handleMyOpinions.
     */
    public static void getMyOpinions(IMqttClient mMqttClient, long timestamp) {
        GetMyOpinionsMessage message = new GetMyOpinionsMessage(timestamp);

        // Most senders here pass the trailing arguments false and 2; getOpinionResults and
        // getSpecificOpinions pass 1 as the last argument instead.
        MyMessageManager.send(mMqttClient, "b/m/v1/opinion_mine", MessagePayloadCreator.getBytes(message), false, 2);
    }

    /**
     * Single-option vote: when there is no connection nothing is sent, and a NO_CONNECTION error
     * for OPINION_VOTE is broadcast so listeners still get an answer.
     */
    public static void sendVote(IMqttClient mMqttClient, String opinionTopic, int vote) {
        if (ConnectionDetector.isConnected()) {
            // A fresh id from DbManager travels with the vote; handleVote reads an id back from
            // the reply, stores poll options only when it is negative, and passes it on in its
            // broadcast in every case.
            long id = DbManager.getInstance().getNewMqttMessageId();

            VoteMessage message = new VoteMessage(opinionTopic, vote, id);

            MyMessageManager.send(mMqttClient, "b/m/v1/opinion_vote", MessagePayloadCreator.getBytes(message), false, 2);
        } else {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
        }
    }

    /**
     * Overload for multiple-choice polls: same topic, connection check and id source as the single
     * vote, but the chosen options go as a list in a VotesMessage.
     */
    public static void sendVote(IMqttClient mMqttClient, String opinionTopic, List<Integer> votes) {
        if (ConnectionDetector.isConnected()) {
            long id = DbManager.getInstance().getNewMqttMessageId();

            VotesMessage message = new VotesMessage(opinionTopic, votes, id);

            MyMessageManager.send(mMqttClient, "b/m/v1/opinion_vote", MessagePayloadCreator.getBytes(message), false, 2);
        } else {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
        }
    }

    /**
     * Requests opinions using lastTimestamp and the given tags; the reply is processed by
     * handleOpinions.
     */
    public static void getOpinions(IMqttClient mMqttClient, long lastTimestamp, List<String> tags) {
        GetOpinionsMessage message = new GetOpinionsMessage(lastTimestamp, tags);

        MyMessageManager.send(mMqttClient, "b/m/v1/opinion_get", MessagePayloadCreator.getBytes(message), false, 2);
    }

    /**
     * Requests current results for the listed opinion topics; the reply goes to
     * handleOpinionResults, which stores them as poll options.
     */
    public static void getOpinionResults(IMqttClient mMqttClient, List<String> currentOpinionsTopics) {
        GetOpinionResultsMessage message = new GetOpinionResultsMessage(currentOpinionsTopics);

        MyMessageManager.send(mMqttClient, "b/m/v1/opinion_results", MessagePayloadCreator.getBytes(message), false, 1);
    }

    public void getSpecificOpinions(IMqttClient mMqttClient, List<String> opinionsTopics) {
        // Uses the fixed id -1L here rather than drawing a new one from DbManager as the vote
        // senders do.
        GetSpecificOpinionsMessage message = new GetSpecificOpinionsMessage(opinionsTopics, -1L);

        MyMessageManager.send(mMqttClient, "b/m/v1/opinion_specific", MessagePayloadCreator.getBytes(message), false, 1);
    }

    /**
     * Search request: the caller supplies the id, and word and lastOpinions are forwarded
     * unchanged; the reply is handled by handleQueryOpinions.
     */
    public void queryOpinions(final IMqttClient mMqttClient, long id, final String word, final int lastOpinions) {
        QueryOpinionsMessage message = new QueryOpinionsMessage(id, word, lastOpinions);

        MyMessageManager.send(mMqttClient, "b/m/v1/opinion_query", MessagePayloadCreator.getBytes(message), false, 2);
    }

    public static void handleMyOpinions(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            // Parsing happens before the try block, so a message that is not a JSON object throws
            // out to the caller instead of reaching handleError; the same holds in every handler
            // below.
            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                // Gson returns null for a null element, so a message without "m" yields a null
                // response and the handler does nothing.
                GetMyOpinionsResponse response = gson.fromJson(mdm, GetMyOpinionsResponse.class);

                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    DbManager.getInstance().insertOpinionsIf(response.getOpinions());

                    // The list is serialized back to JSON for the broadcast, so listeners get the
                    // server's data as received, not as re-read from the database.
                    MessageBroadcaster.broadcastMyOpinions(gson.toJson(response.getOpinions()));
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.MY_OPINIONS, e);
            }
        }
    }

    public static void handleVote(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                VoteResponse response = gson.fromJson(mdm, VoteResponse.class);

                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    // Poll options are stored only for replies whose id is negative; for example,
                    // a reply with id 5 is broadcast with its options but leaves the stored
                    // options unchanged.
                    if (response.getId() < 0) {
                        DbManager.getInstance().insertPollOptions(response.getTopic(), response.getPollOptions());
                    }

                    MessageBroadcaster.broadcastVote(response.getTopic(), gson.toJson(response.getPollOptions()), response.getId());
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINION_VOTE, e);
            }
        }
    }

    public static void handleOpinions(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                OpinionsResponse response = gson.fromJson(mdm, OpinionsResponse.class);

                // A response is acted on only when it decoded and MyMessageManager accepts its
                // status code for its type.
                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    List<BaseOpinionIf> opinions = response.getOpinions();

                    // Opinions are stored first, so the insertVotes and insertVote calls below
                    // refer to records that now exist.
                    DbManager.getInstance().insertOpinionsIf(opinions);

                    List<String> currentOpinionsTopics = new ArrayList<>();

                    // Each item is cast by its poll type: MULTIPLE_CHOICE items must be
                    // MultipleChoiceOpinionIf and all others OpinionIf. A mismatch throws
                    // ClassCastException, which the catch passes to handleError.
                    for (BaseOpinionIf item : opinions) {
                        if (item.getPollType() == PollType.MULTIPLE_CHOICE) {
                            // An empty vote list means no choice was made, so nothing is stored; a
                            // list such as [0, 2] is stored as two votes.
                            if (((MultipleChoiceOpinionIf) item).getVote().size() > 0) {
                                DbManager.getInstance().insertVotes(item.getTopic(), ((MultipleChoiceOpinionIf) item).getVote());
                            }
                        } else {
                            // Negative single votes are skipped, so a vote of -1 leaves the stored
                            // vote untouched while 0 or higher is saved.
                            if (((OpinionIf) item).getVote() >= 0) {
                                DbManager.getInstance().insertVote(item.getTopic(), ((OpinionIf) item).getVote());
                            }
                        }

                        currentOpinionsTopics.add(item.getTopic());
                    }

                    // The broadcast list is read back from DbManager by the topics just received,
                    // so it carries the stored records after the inserts above rather than the raw
                    // response objects.
                    List<BaseOpinion> sorted = DbManager.getInstance().getOpinions(currentOpinionsTopics);

                    // Sorts in place using BaseOpinion's natural ordering; an empty reply gives an
                    // empty list, which sorts and broadcasts as an empty JSON array.
                    Collections.sort(sorted);

                    MessageBroadcaster.broadcastOpinions(gson.toJson(sorted));
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINIONS, e);
            }
        }
    }

    public static void handleOpinionResults(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                OpinionResultsResponse response = gson.fromJson(mdm, OpinionResultsResponse.class);

                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    // All results are written in a single insertPollOptions call, then the same
                    // list is broadcast as JSON.
                    DbManager.getInstance().insertPollOptions(response.getResults());

                    MessageBroadcaster.broadcastOpinionResults(gson.toJson(response.getResults()));
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINION_RESULTS, e);
            }
        }
    }

    /**
     * Follows the same store, record votes, re-read and sort steps as handleOpinions for replies
     * to getSpecificOpinions, but reports through broadcastSpecificOpinions; the extra inner block
     * only limits variable scope.
     */
    public static void handleSpecificOpinions(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            {
                Gson gson = MyMessageManager.getInstance().getGson();

                JsonParser parser = new JsonParser();

                JsonObject root = parser.parse(message).getAsJsonObject();

                JsonElement mdm = root.get("m");

                try {
                    SpecificOpinionsResponse response = gson.fromJson(mdm, SpecificOpinionsResponse.class);

                    if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                        List<BaseOpinionIf> opinions = response.getOpinions();

                        DbManager.getInstance().insertOpinionsIf(opinions);

                        List<String> currentOpinionsTopics = new ArrayList<>();

                        // Same per-type rules as in handleOpinions: non-empty choice lists and
                        // non-negative single votes are stored, and every topic is collected for
                        // the re-read.
                        for (BaseOpinionIf item : opinions) {
                            if (item.getPollType() == PollType.MULTIPLE_CHOICE) {
                                if (((MultipleChoiceOpinionIf) item).getVote().size() > 0) {
                                    DbManager.getInstance().insertVotes(item.getTopic(), ((MultipleChoiceOpinionIf) item).getVote());
                                }
                            } else {
                                if (((OpinionIf) item).getVote() >= 0) {
                                    DbManager.getInstance().insertVote(item.getTopic(), ((OpinionIf) item).getVote());
                                }
                            }

                            currentOpinionsTopics.add(item.getTopic());
                        }

                        List<BaseOpinion> sorted = DbManager.getInstance().getOpinions(currentOpinionsTopics);

                        Collections.sort(sorted);

                        MessageBroadcaster.broadcastSpecificOpinions(gson.toJson(sorted));
                    }
                } catch (Exception e) {
                    MyMessageManager.handleError(MessageType.SPECIFIC_OPINIONS, e);
                }
            }
        }
    }

    /**
     * Search results are never written to the database; the opinion objects are built directly
     * from the reply and only broadcast.
     */
    public static void handleQueryOpinions(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                QueryOpinionsResponse response = gson.fromJson(mdm, QueryOpinionsResponse.class);

                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    List<BaseOpinionIf> opinions = response.getOpinions();

                    List<BaseOpinion> sorted = new ArrayList<>();

                    for (BaseOpinionIf item : opinions) {
                        if (item.getPollType() == PollType.MULTIPLE_CHOICE) {
                            // The object is filled field by field from the reply. Tags go through
                            // TagsHelper.getTags with true, System.currentTimeMillis() is passed
                            // in the position that follows isBoardActive, and media is marked
                            // NOT_DOWNLOADED since nothing has been fetched for these results.
                            sorted.add(new MultipleChoiceOpinion(item.getTopic(), item.getTitle(), item.getText(), item.getPollType(), TagsHelper.getTags(item.getTags(), true), item.getMedia(), item.getPollOptions(), item.getCreator(), item.getCreatorName(), item.getPublishTimestamp(), item.getCommentsCount(), item.isPush(), item.isBoardActive(), System.currentTimeMillis(), ((MultipleChoiceOpinionIf) item).getVote(), MediaDownloadStatus.NOT_DOWNLOADED));
                        } else {
                            sorted.add(new Opinion(item.getTopic(), item.getTitle(), item.getText(), item.getPollType(), TagsHelper.getTags(item.getTags(), true), item.getMedia(), item.getPollOptions(), item.getCreator(), item.getCreatorName(), item.getPublishTimestamp(), item.getCommentsCount(), item.isPush(), item.isBoardActive(), System.currentTimeMillis(), ((OpinionIf) item).getVote(), MediaDownloadStatus.NOT_DOWNLOADED));
                        }
                    }

                    // Sorting uses the same BaseOpinion ordering as the stored lists, so search
                    // results come out in the same order as other opinion lists.
                    Collections.sort(sorted);

                    MessageBroadcaster.broadcastQueryOpinions(gson.toJson(sorted));
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.QUERY_OPINIONS, e);
            }
        }
    }

    public static void handleOpinionPublished(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                // A newly published opinion arrives without a status code, so only the null check
                // guards it.
                BaseOpinionIf opinion = gson.fromJson(mdm, BaseOpinionIf.class);

                if (opinion != null) {
                    // The lookup must come before insertOpinionIf; done afterwards it would always
                    // find the record, and the notification below would never fire.
                    BaseOpinion obj = DbManager.getInstance().getOpinionWithTopic(opinion.getTopic());

                    DbManager.getInstance().insertOpinionIf(opinion);

                    // Only a topic not already stored counts as new. A repeated publish updates
                    // the stored record but raises no notification and no broadcast.
                    if (obj == null) {
                        NotificationsManager.getInstance().addNotification(NotificationsManager.OPINIONS_INDEX);

                        MessageBroadcaster.broadcastOpinionPublished(opinion.getTopic());
                    }
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINION, e);
            }
        }
    }

    public static void handleOpinionEavesdropper(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                // Carries a topic and a comment count for that opinion.
                OpinionEavesdropperMessage opinion = gson.fromJson(mdm, OpinionEavesdropperMessage.class);

                if (opinion != null) {
                    BaseOpinion obj = DbManager.getInstance().getOpinionWithTopic(opinion.getTopic());

                    // Counts for opinions that are not stored locally are ignored; a known opinion
                    // gets its count replaced with the received value, is saved again and
                    // broadcast.
                    if (obj != null) {
                        obj.setCommentsCount(opinion.getCount());

                        DbManager.getInstance().insertOpinion(obj);

                        MessageBroadcaster.broadcastOpinionEavesdropper(opinion.getTopic(), opinion.getCount());
                    }
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINION_EAVESDROPPER, e);
            }
        }
    }

    public static void handleAlreadyVoted(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();

            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            try {
                // The raw topic under "p" is read first because the stored opinion decides which
                // class the payload is decoded into. If "p" is absent, or no opinion is stored for
                // the topic, the resulting exception goes to handleError.
                JsonObject obj = mdm.getAsJsonObject();

                String topic = obj.get("p").getAsString();

                if (topic != null) {
                    if (DbManager.getInstance().getOpinionWithTopic(topic).isMultipleChoice()) {
                        AlreadyVotedMultipleChoice opinion = gson.fromJson(mdm, AlreadyVotedMultipleChoice.class);

                        if (opinion != null && MyMessageManager.isStatusCodeOk(opinion.getStatusCode(), opinion.getType())) {
                            // Here only non-negative ids are applied, the reverse of the id check
                            // in handleVote.
                            if (opinion.getId() >= 0) {
                                DbManager.getInstance().insertVotes(opinion.getTopic(), opinion.getVotes());

                                MessageBroadcaster.broadcastAlreadyVoted(opinion.getTopic(), opinion.getVotes());
                            }
                        }
                    } else {
                        AlreadyVoted opinion = gson.fromJson(mdm, AlreadyVoted.class);

                        if (opinion != null && MyMessageManager.isStatusCodeOk(opinion.getStatusCode(), opinion.getType())) {
                            if (opinion.getId() >= 0) {
                                // A single-choice reply carries one option, which is stored and
                                // broadcast on its own instead of as a list.
                                DbManager.getInstance().insertVote(opinion.getTopic(), opinion.getOption());

                                MessageBroadcaster.broadcastAlreadyVoted(opinion.getTopic(), opinion.getOption());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.ALREADY_VOTED, e);
            }
        }
    }

    public static void handleOpinionDeleted(String message) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            JsonParser parser = new JsonParser();

            JsonObject root = parser.parse(message).getAsJsonObject();

            JsonElement mdm = root.get("m");

            // Deletion needs only the topic under "p", so no Gson decoding is done; the record is
            // removed first and then the deletion is broadcast.
            try {
                JsonObject obj = mdm.getAsJsonObject();

                String topic = obj.get("p").getAsString();

                if (topic != null) {
                    DbManager.getInstance().deleteOpinion(topic);

                    MessageBroadcaster.broadcastOpinionDeleted(topic);
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.OPINION_DELETE, e);
            }
        }
    }
}
