/*
 * Builds the pinboard requests and turns their answers into stored rows and broadcasts. Each
 * request method wraps its arguments in a message, or sends an empty JSON object, and hands the
 * bytes to MyMessageManager.send on its own topic. Each handler reads the "m" object of the raw
 * answer with the shared Gson and checks the status code, then rewrites the database through
 * DbManager and broadcasts the result. An exception after parsing goes to
 * MyMessageManager.handleError under that handler's message type.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.GetNotesMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.MyPinboardsResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.NotesResponse;

/**
 * Requests about pinboards and the handlers of their responses.
 */
public class PinboardsManager {

    /**
     * Sends an empty JSON object, so the request has no parameters; the answer is handled by
     * handleMyPinboards.
     */
    public static void getMyPinboards(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/pinboards_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * Replaces the stored pinboards and broadcasts them as stored (with their tags).
     */
    public static void handleMyPinboards(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        // Parsing runs before the try, so a message that is not JSON, or not an object, throws to
        // the caller instead of reaching handleError. A missing "m" gives null, which Gson turns
        // into a null response that is then ignored.
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            MyPinboardsResponse response = g.fromJson(m, MyPinboardsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // the stored pinboards go, with their tag matches; the answer's are stored again
                for (Pinboard pinboard : DbManager.getInstance().getPinboards()) {
                    DbManager.getInstance().deletePinboard(pinboard.getId());
                }
                // The answer's pinboards are inserted only after every previously stored pinboard
                // has been deleted. The broadcast reads the table back rather than reusing the
                // answer.
                DbManager.getInstance().insertPinboardsIf(response.getPinboards());
                MessageBroadcaster.broadcastMyPinboards(g.toJson(DbManager.getInstance().getPinboards()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_PINBOARDS, e);
        }
    }

    /**
     * The notes of a pinboard (GET_NOTES).
     */
    public static void getNotes(IMqttClient client, String pinboardId) {
        MyMessageManager.send(client, "b/m/v1/notes_get",
                MessagePayloadCreator.getBytes(new GetNotesMessage(pinboardId)), false, 2);
    }

    /**
     * Pins a text note until the expiration time (microseconds); answered (and pushed to the
     * pinboard's other users) as CREATE_NOTE.
     */
    public static void createNote(IMqttClient client, String pinboardId, String text, long expirationTimestamp) {
        // A fresh message id is drawn from DbManager for each note and travels inside the
        // CreateNoteMessage.
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/note_create",
                MessagePayloadCreator.getBytes(new CreateNoteMessage(pinboardId, text, expirationTimestamp, mid)), false, 2);
    }

    /**
     * Replaces the stored notes of the pinboard and broadcasts them as stored.
     */
    public static void handleNotes(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            NotesResponse response = g.fromJson(m, NotesResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The pinboard's old notes are removed even when the answer holds none. A null
                // note list leaves the pinboard empty, and an empty list is broadcast for it.
                DbManager.getInstance().deleteNotes(response.getPinboardId());
                if (response.getNotes() != null) {
                    DbManager.getInstance().insertNotes(response.getNotes());
                }
                // The broadcast is keyed by the pinboard id and carries the notes read back from
                // the database, not the notes of the answer.
                MessageBroadcaster.broadcastNotesAllocation(response.getPinboardId(),
                        g.toJson(DbManager.getInstance().getNotes(response.getPinboardId())));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GET_NOTES, e);
        }
    }

    /**
     * Stores a new note and broadcasts the response (the open pinboard shows it, else a
     * notification tells of it).
     */
    public static void handleNoteCreated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            CreateNoteResponse response = g.fromJson(m, CreateNoteResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The note is rebuilt field by field from the response and stored as a one-element
                // list, with 0L passed as its last value.
                DbManager.getInstance().insertNotes(Collections.singletonList(new Note(response.getNoteId(),
                        response.getMsg(), response.getTimestamp(), response.getExpirationTimestamp(),
                        response.getPinboardId(), response.getUserId(), response.getDisplayName(), 0L)));
                // Listeners receive the raw "m" JSON of the answer, not the Note that was just
                // stored.
                MessageBroadcaster.broadcastNoteCreated(m.toString());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_NOTE, e);
        }
    }
}
