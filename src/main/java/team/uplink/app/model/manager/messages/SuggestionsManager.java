/*
 * Sends suggestion requests and handles their answers, holding a request back while no token can
 * be computed. Two static fields carry that waiting state from the request methods to
 * handleSecretKey. getToken is recomputed on every call and never cached, so a request succeeds as
 * soon as both the secret and the user id are known. The answers follow the common handler path:
 * read "m", check the status code, replace or add rows through DbManager, then broadcast.
 */
package team.uplink.app.model.manager.messages;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.suggestion.CreateSuggestionMessage;
import team.uplink.app.mqtt.objects.messages.suggestion.CreateSuggestionResponse;
import team.uplink.app.mqtt.objects.messages.suggestion.GetMySuggestionsMessage;
import team.uplink.app.mqtt.objects.messages.suggestion.MySuggestionsResponse;

/**
 * Requests about suggestions and the handlers of their responses. Suggestions are made under a
 * suggestions token instead of the user id: the SHA-256 (hex) of the company's broker secret and
 * the user id. Without the secret a request waits: the secret is asked for, and when it has
 * arrived (handleSecretKey) a waiting suggestion is sent and a waiting list request is reported
 * to the screens as a suggestions token broadcast of type MY_SUGGESTIONS, which ask again.
 */
public class SuggestionsManager {

    /**
     * Set when a list request found no token. handleSecretKey clears it and broadcasts instead of
     * sending the request itself.
     */
    private static boolean sMySuggestionsWaiting;
    /**
     * Holds the title and text of the one suggestion held back. A second call while waiting
     * overwrites it, so only the latest suggestion is sent later.
     */
    private static String[] sWaitingSuggestion;

    public static void getMySuggestions() {
        String token = getToken();
        if (token == null) {
            sMySuggestionsWaiting = true;
            // The secret is asked for with a null argument, and the method returns without sending
            // anything.
            MyMessageManager.getInstance().getBrokerSecret(null);
            return;
        }
        // Requests here pass null for the client, while the other managers' request methods take
        // one as a parameter.
        MyMessageManager.send(null, "b/m/v1/suggestions_mine",
                MessagePayloadCreator.getBytes(new GetMySuggestionsMessage(token)), false, 2);
    }

    public static void createSuggestion(String title, String text) {
        String token = getToken();
        if (token == null) {
            sWaitingSuggestion = new String[]{title, text};
            MyMessageManager.getInstance().getBrokerSecret(null);
            return;
        }
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(null, "b/m/v1/suggestion_create",
                MessagePayloadCreator.getBytes(new CreateSuggestionMessage(title, text, token, mid)), false, 2);
    }

    /**
     * The broker secret has been stored: the waiting requests go on.
     */
    static void handleSecretKey() {
        if (sWaitingSuggestion != null) {
            String[] suggestion = sWaitingSuggestion;
            // The field is cleared before the retry. If the token is still null, createSuggestion
            // stores the suggestion again and asks for the secret once more, so it is not lost.
            sWaitingSuggestion = null;
            createSuggestion(suggestion[0], suggestion[1]);
        }
        if (sMySuggestionsWaiting) {
            sMySuggestionsWaiting = false;
            // The list itself is not requested here; the broadcast leaves it to the screens to ask
            // again.
            MessageBroadcaster.broadcastSuggestionsToken(MessageType.MY_SUGGESTIONS);
        }
    }

    /**
     * null while the broker secret is not known.
     */
    private static String getToken() {
        String secret = MyCompanyManager.getInstance().getSecretKey();
        String userId = MyUserManager.getInstance().getUserId();
        // Both parts are needed. If either is null the result is null, which the callers treat as
        // the secret not being known yet.
        if (secret == null || userId == null) {
            return null;
        }
        try {
            // Secret and user id are joined without a separator and hashed as UTF-8 bytes. The
            // 32-byte digest becomes 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((secret + userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x always writes two digits per byte, so 0x0a gives "0a" and a negative byte
                // such as -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("suggestions", "no SHA-256", e);
            return null;
        }
    }

    /**
     * Replaces the stored suggestions and broadcasts them.
     */
    public static void handleMySuggestions(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            MySuggestionsResponse response = g.fromJson(m, MySuggestionsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The whole suggestions table is cleared first. A null list therefore leaves no
                // stored suggestions, and the empty result is still broadcast.
                DbManager.getInstance().deleteSuggestionsTable();
                if (response.getSuggestions() != null) {
                    DbManager.getInstance().insertSuggestions(response.getSuggestions());
                }
                MessageBroadcaster.broadcastSuggestions(g.toJson(DbManager.getInstance().getSuggestions()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_SUGGESTIONS, e);
        }
    }

    public static void handleSuggestionCreated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            CreateSuggestionResponse response = g.fromJson(m, CreateSuggestionResponse.class);
            // A created suggestion is stored only when the answer carries it. The broadcast sends
            // just its topic.
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())
                    && response.getSuggestion() != null) {
                DbManager.getInstance().insertSuggestions(Collections.singletonList(response.getSuggestion()));
                MessageBroadcaster.broadcastSuggestionCreated(response.getSuggestion().getTopic());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_SUGGESTION, e);
        }
    }
}
