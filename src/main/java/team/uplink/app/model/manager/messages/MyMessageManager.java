/*
 * Dispatches the MQTT traffic of the feature managers in both directions. For outgoing messages,
 * each manager builds a payload and calls the static send. send publishes through the MQTT service
 * when no client is given, and on the given client otherwise. For incoming messages, the
 * connection code calls handleMessage on the singleton. handleMessage reads the message type from
 * the envelope, gives chat types on group or suggestion topics to ChatMessageManager, and passes
 * every other type to a static handler of the matching manager. All handlers share the one Gson
 * built in the constructor and the two helpers isStatusCodeOk and handleError, which turn failures
 * into error broadcasts tagged with a message type.
 */
package team.uplink.app.model.manager.messages;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Entry and exit of all MQTT messages: sends the requests of the managers and hands every arrived
 * message to the manager that handles its message type. Also sends the requests that belong to no
 * feature (active state, push token, broker secret).
 */
public class MyMessageManager {

    /**
     * The user id the server's own messages carry (envelope "u").
     */
    private static final String MINION_USER_ID = "server";

    /**
     * The instance is created lazily by getInstance.
     */
    private static MyMessageManager sInstance;

    private final Gson mGson;

    private MyMessageManager() {
        // StatusCode, FormRequestState, BaseOpinionIf and CommMessage are read through these
        // registered adapters instead of Gson's reflection. MessageType has no adapter, so Gson's
        // default enum handling reads it.
        mGson = new GsonBuilder()
                .registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer())
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .registerTypeAdapter(BaseOpinionIf.class, new GsonInterfaceAdapter<BaseOpinionIf>())
                .registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>())
                .create();
    }

    /**
     * synchronized ensures the lazy creation yields a single instance even when messages arrive on
     * several threads.
     */
    public static synchronized MyMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MyMessageManager();
        }
        return sInstance;
    }

    /**
     * The Gson all incoming payloads are read with.
     */
    public Gson getGson() {
        return mGson;
    }

    /**
     * Publishes a payload: without a client through the MQTT service, else on the given client
     * (background jobs that hold their own connection).
     */
    public static void send(IMqttClient client, String topic, byte[] payload, boolean retained, int qos) {
        if (client == null) {
            MqttServiceDelegate.publish(MyApplication.getContext(), topic, payload, retained, qos);
        } else {
            try {
                // The argument order differs: send takes retained before qos, while client.publish
                // takes qos before retained.
                client.publish(topic, payload, qos, retained);
            } catch (MqttException ex) {
                // A publish failure is only logged with its reason code. The caller gets no
                // exception and no error broadcast.
                Log.e("mqtt", "not published to " + topic + ": " + ex.getReasonCode());
            }
        }
    }

    /**
     * A handler failed on a message of the given type: the screens get an unknown error for it.
     */
    public static void handleError(MessageType messageType, Exception e) {
        Log.e("mqtt", "error handling " + messageType, e);
        // Every exception, whatever its cause, reaches the receivers as UNKNOWN_ERROR for the
        // given type; the details go only to the log.
        MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, messageType);
    }

    /**
     * true for OK; any other status code is broadcast as an error of the given type.
     */
    public static boolean isStatusCodeOk(StatusCode statusCode, MessageType messageType) {
        // When this returns false the error has already been broadcast, so callers only need to
        // stop. For example, a response without "sc" reads as a null status and is broadcast as
        // UNKNOWN_ERROR of the caller's type.
        if (statusCode == StatusCode.OK) {
            return true;
        }
        MessageBroadcaster.broadcastError(statusCode == null ? StatusCode.UNKNOWN_ERROR : statusCode, messageType);
        return false;
    }

    /**
     * Minions are the server's workers; their messages carry the server's user id.
     */
    public static boolean isUserAMinion(String userId) {
        // The constant comes first in equals, so a null userId gives false rather than an
        // exception.
        return MINION_USER_ID.equals(userId);
    }

    /**
     * Tells the server that the user is active now (no answer).
     */
    public void sendActive(IMqttClient client) {
        // This request uses QoS 1 for at-least-once delivery, unlike the QoS 2 of the feature
        // requests.
        send(client, "b/m/v1/user_active", "{}".getBytes(StandardCharsets.UTF_8), false, 1);
    }

    /**
     * Gives the server the push token of this device (no answer).
     */
    public void sendFCMToken(IMqttClient client, String token) {
        JsonObject request = new JsonObject();
        // The token goes under the key "k" in a one-member JSON object.
        request.addProperty("k", token);
        send(client, "b/m/v1/user_push_token", request.toString().getBytes(StandardCharsets.UTF_8), false, 1);
    }

    /**
     * Asks for the company's secret; the answer (BROKER_SECRET) is stored by MyCompanyManager.
     */
    public void getBrokerSecret(IMqttClient client) {
        send(client, "b/m/v1/broker_secret", "{}".getBytes(StandardCharsets.UTF_8), false, 1);
    }

    private static void handleBrokerSecret(String message) {
        // The answer is read straight from the JSON tree rather than through a response class:
        // "sc" through the shared Gson for the status, and "s" for the secret. There is no try
        // here, so a missing "s" throws to the catch in handleMessage, which reports it as
        // BROKER_SECRET.
        JsonObject m = new JsonParser().parse(message).getAsJsonObject().get("m").getAsJsonObject();
        StatusCode statusCode = getInstance().getGson().fromJson(m.get("sc"), StatusCode.class);
        if (isStatusCodeOk(statusCode, MessageType.BROKER_SECRET)) {
            // The key is stored first, and then SuggestionsManager.handleSecretKey runs.
            MyCompanyManager.getInstance().setSecretKey(m.get("s").getAsString());
            SuggestionsManager.handleSecretKey();
        }
    }

    /**
     * Hands an arrived message (the server's envelope, see PROTOCOL) to its manager. Chat messages
     * of a group topic or a suggestion's topic (g/s/...) go to the chat handlers; everything else
     * is routed by the type in "m".
     * A message that cannot be handled is reported as an error of its type and never thrown, so
     * the connection it came on stays up; MqttException is declared for the connection code that
     * calls this.
     */
    public void handleMessage(IMqttClient client, String topic, String payload) throws MqttException {
        // type is declared outside the try so that the catch can tell which type failed.
        MessageType type = null;
        try {
            JsonElement m = new JsonParser().parse(payload).getAsJsonObject().get("m");
            if (m != null && m.isJsonObject()) {
                // An absent "mt" reads as null here. So does a name MessageType does not know,
                // because Gson's default enum handling returns null for unknown names.
                type = mGson.fromJson(m.getAsJsonObject().get("mt"), MessageType.class);
            }
            // An untyped message is logged and dropped without an error broadcast, since there is
            // no type to tag the error with.
            if (type == null) {
                Log.w("mqtt", "message without type on " + topic);
                return;
            }

            // A topic is treated as a chat topic when it is a stored group, when GroupsHelper
            // finds a group type for it, or when it starts with "g/s/". For example, TEXT on a
            // stored group topic goes to handleTextMessage and returns. TEXT on any other topic
            // falls through to the second switch, which has no TEXT case and only logs it.
            if (DbManager.getInstance().getGroup(topic) != null || GroupsHelper.getGroupType(topic) != null
                    || topic.startsWith("g/s/")) {
                switch (type) {
                    case TEXT:
                        ChatMessageManager.handleTextMessage(payload, topic);
                        return;
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                    case DATA:
                        ChatMessageManager.handleMediaMessage(payload, topic);
                        return;
                    case TYPING:
                        ChatMessageManager.handleTyping(payload, topic);
                        return;
                    default:
                        // other types on a group topic are answers or pushes like on any topic
                        break;
                }
            }

            // Every other type is dispatched here by type alone, including non-chat types that
            // arrive on group topics; the topic plays no part.
            switch (type) {
                // chat
                case CHAT_ALLOCATOR:
                    ChatMessageManager.handleChatAllocator(payload);
                    break;
                case MESSAGES_ACROSS_PEER:
                    ChatMessageManager.handleMessagesAcrossPeer(payload);
                    break;
                case MESSAGE_FORWARDED:
                    ChatMessageManager.handleForwardMessage(payload);
                    break;
                case MESSAGE_BROADCAST:
                    ChatMessageManager.handleMessageBroadcast(payload);
                    break;
                case MESSAGE_UPDATED:
                    ChatMessageManager.handleMessageUpdated(payload);
                    break;
                case MESSAGE_DELETED:
                    ChatMessageManager.handleMessageDeleted(payload);
                    break;
                case MESSAGES_DELETED:
                    ChatMessageManager.handleMessagesDeleted(payload);
                    break;
                case MESSAGE_GET:
                    ChatMessageManager.handleMessageGet(payload);
                    break;

                // news
                case NEWS_TEXT:
                // The three news kinds share one handler.
                case NEWS_PDF:
                case NEWS_LINK:
                    NewsManager.handleNewsPublished(payload);
                    break;
                case GET_NEWS:
                    NewsManager.handleGetNews(payload);
                    break;
                case QUERY_NEWS:
                    NewsManager.handleQueryNews(payload);
                    break;
                case SPECIFIC_NEWS:
                    NewsManager.handleSpecificNews(payload);
                    break;
                case NEWS_READ:
                    NewsManager.handleNewsRead(payload);
                    break;
                case NEWS_LIKE:
                    NewsManager.handleNewsLike(payload);
                    break;
                case NEWS_LIKES:
                    NewsManager.handleNewsLikes(payload);
                    break;
                case NEWS_EAVESDROPPER:
                    NewsManager.handleNewsEavesdropper(payload);
                    break;
                case NEWS_DELETE:
                    NewsManager.handleNewsDeleted(payload);
                    break;
                case NEWS_UPDATE:
                    NewsManager.handleNewsUpdated(payload);
                    break;
                case NEWS_CONFIRM:
                    NewsManager.handleNewsConfirm(payload);
                    break;
                case NEWS_CONFIRMED:
                    NewsManager.handleNewsConfirmed(payload);
                    break;

                // opinions
                case OPINION:
                    OpinionsManager.handleOpinionPublished(payload);
                    break;
                case OPINIONS:
                    OpinionsManager.handleOpinions(payload);
                    break;
                case MY_OPINIONS:
                    OpinionsManager.handleMyOpinions(payload);
                    break;
                case SPECIFIC_OPINIONS:
                    OpinionsManager.handleSpecificOpinions(payload);
                    break;
                case QUERY_OPINIONS:
                    OpinionsManager.handleQueryOpinions(payload);
                    break;
                case OPINION_VOTE:
                    OpinionsManager.handleVote(payload);
                    break;
                case ALREADY_VOTED:
                    OpinionsManager.handleAlreadyVoted(payload);
                    break;
                case OPINION_RESULTS:
                    OpinionsManager.handleOpinionResults(payload);
                    break;
                case OPINION_EAVESDROPPER:
                    OpinionsManager.handleOpinionEavesdropper(payload);
                    break;
                case OPINION_DELETE:
                    OpinionsManager.handleOpinionDeleted(payload);
                    break;

                // users
                case USERS:
                    UserMessagesManager.handleUsers(payload);
                    break;
                case USER_PROFILE:
                    UserMessagesManager.handleUserProfile(payload);
                    break;
                case USER_CONFIG:
                    UserMessagesManager.handleUserConfig(payload);
                    break;
                case CHANGE_PASSWORD:
                    UserMessagesManager.handleChangePassword(payload);
                    break;
                case REPORT_USER:
                    UserMessagesManager.handleReportUser(payload);
                    break;
                case UPDATE_USER_PROFILE:
                    UserMessagesManager.handleUserProfileUpdated(payload);
                    break;

                // tags
                case ALL_TAGS:
                    TagsManager.handleAllTags(payload);
                    break;
                case MY_TAGS:
                    TagsManager.handleMyTags(payload);
                    break;

                // groups
                case GROUPS:
                    GroupsManager.handleMyGroups(payload);
                    break;
                case ADMIN_PEER_GROUPS:
                    GroupsManager.handleMyAdminPeerGroups(payload);
                    break;
                case CREATE_GROUP:
                    GroupsManager.handleGroupCreated(payload);
                    break;

                // pinboards
                case MY_PINBOARDS:
                    PinboardsManager.handleMyPinboards(payload);
                    break;
                case GET_NOTES:
                    PinboardsManager.handleNotes(payload);
                    break;
                case CREATE_NOTE:
                    PinboardsManager.handleNoteCreated(payload);
                    break;

                // forms
                case MY_FORMS:
                    FormsManager.handleMyForms(payload);
                    break;
                case ALL_FORMS:
                    FormsManager.handleAllForms(payload);
                    break;
                case MY_FORM_REQUESTS:
                // Both request list types share one handler, which tells them apart by the type in
                // the response.
                case ALL_FORM_REQUESTS:
                    FormsManager.handleFormRequests(payload);
                    break;
                case CREATE_FORM_REQUEST:
                    FormsManager.handleFormRequestCreated(payload);
                    break;
                case UPDATE_FORM_REQUEST:
                    FormsManager.handleFormRequestUpdated(payload);
                    break;

                // suggestions
                case MY_SUGGESTIONS:
                    SuggestionsManager.handleMySuggestions(payload);
                    break;
                case CREATE_SUGGESTION:
                    SuggestionsManager.handleSuggestionCreated(payload);
                    break;

                // applications
                case APPLICATIONS:
                    ApplicationsManager.handleApplications(payload);
                    break;
                case GET_APPLICATION_STATES:
                    ApplicationsManager.handleApplicationStates(payload);
                    break;
                case UPDATE_APPLICATION_STATE:
                    ApplicationsManager.handleApplicationStateUpdated(payload);
                    break;
                case APPLICATION_CREATED:
                    ApplicationsManager.handleApplicationCreated(payload);
                    break;
                case APPLICATION_DELETED:
                    ApplicationsManager.handleApplicationDeleted(payload);
                    break;

                // misc
                case BROKER_SECRET:
                    // The broker secret belongs to no feature manager, so it is handled in this
                    // class.
                    handleBrokerSecret(payload);
                    break;

                default:
                    // A type without a case is only logged; the receivers get no error.
                    Log.w("mqtt", "no handler for " + type + " on " + topic);
                    break;
            }
        } catch (RuntimeException e) {
            // a broken message must not end the connection it came on
            if (type != null) {
                // A handler that throws past its own catch, as handleBrokerSecret can, is reported
                // as UNKNOWN_ERROR of the arrived type. Checked exceptions are not caught here.
                handleError(type, e);
            } else {
                Log.e("mqtt", "unreadable message on " + topic, e);
            }
        }
    }
}
