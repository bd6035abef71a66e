/*
 * Publishes the form requests on their own topics and handles the answers that
 * MyMessageManager.handleMessage routes here. Read requests carry an empty JSON object, and the
 * two write requests carry a fresh message id from DbManager. Each handler reads the "m" object
 * with the shared Gson. It returns quietly when isStatusCodeOk fails, because that check has
 * already broadcast the error. Otherwise it broadcasts the result as JSON without storing it. An
 * exception inside a handler's try is logged and broadcast as UNKNOWN_ERROR of the type named in
 * that handler's catch.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.form.AllFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequestMessage;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.form.FormRequestsResponse;
import team.uplink.app.mqtt.objects.messages.form.MyFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequestMessage;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequestResponse;

/**
 * Requests about forms (the forms, the requests filed with them, filing and answering one) and
 * the handlers of their responses. Forms are not stored; the screens get them by broadcast.
 */
public class FormsManager {

    /**
     * The ids of the forms the user may file (MY_FORMS).
     */
    public static void getMyForms(IMqttClient client) {
        // Every request in this file uses QoS 2 and is not retained. A null client sends through
        // the MQTT service.
        MyMessageManager.send(client, "b/m/v1/forms_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * All forms with their fields (ALL_FORMS).
     */
    public static void getAllForms(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/forms_all", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * The requests the user filed (MY_FORM_REQUESTS).
     */
    public static void getMyFormRequests(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/form_requests_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * The requests filed to the forms the user handles (ALL_FORM_REQUESTS).
     */
    public static void getAllFormRequests(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/form_requests_all", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    public static void createFormRequest(IMqttClient client, String formId, JsonObject values, String userId) {
        // A new message id is drawn for each create and sent inside the message together with the
        // form id, the values and the user id.
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/form_request_create",
                MessagePayloadCreator.getBytes(new CreateFormRequestMessage(formId, values, userId, mid)), false, 2);
    }

    /**
     * timestamp: seconds the new state holds from (sick reports), -1 for none.
     */
    public static void updateFormRequest(IMqttClient client, String formRequestId, FormRequestState state, String text,
                                         long timestamp) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        // The state goes out as its int value from getValue, the same form the request lists are
        // read in. The timestamp is passed on unchanged, so -1 reaches the server as is.
        MyMessageManager.send(client, "b/m/v1/form_request_update",
                MessagePayloadCreator.getBytes(new UpdateFormRequestMessage(formRequestId, state.getValue(), text,
                        timestamp, mid)), false, 2);
    }

    public static void handleMyForms(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            MyFormsResponse response = g.fromJson(m, MyFormsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Only the form ids are re-serialized and broadcast; the status and type of the
                // response are not passed on.
                MessageBroadcaster.broadcastMyForms(g.toJson(response.getFormIds()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_FORMS, e);
        }
    }

    public static void handleAllForms(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            AllFormsResponse response = g.fromJson(m, AllFormsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Only the forms list is serialized back with the shared Gson and broadcast.
                MessageBroadcaster.broadcastAllForms(g.toJson(response.getForms()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALL_FORMS, e);
        }
    }

    /**
     * MY_FORM_REQUESTS and ALL_FORM_REQUESTS: the requests are broadcast as they came ("r"), so
     * their states keep the int form the receivers read.
     */
    public static void handleFormRequests(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // This typed read serves only the status check and the type. The list broadcast below
            // is taken from the raw JSON tree instead.
            FormRequestsResponse response = g.fromJson(m, FormRequestsResponse.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // A response with no "r" member still produces a broadcast, an empty array "[]".
            // Receivers therefore get an empty list rather than nothing.
            String json = m.getAsJsonObject().has("r") ? m.getAsJsonObject().get("r").toString() : "[]";
            // handleMessage sends only MY_FORM_REQUESTS and ALL_FORM_REQUESTS here, so any type
            // other than ALL_FORM_REQUESTS goes to the my-requests broadcast.
            if (response.getType() == MessageType.ALL_FORM_REQUESTS) {
                MessageBroadcaster.broadcastAllFormRequests(json);
            } else {
                MessageBroadcaster.broadcastMyFormRequests(json);
            }
        } catch (Exception e) {
            // A failure in either list type is reported under MY_FORM_REQUESTS.
            MyMessageManager.handleError(MessageType.MY_FORM_REQUESTS, e);
        }
    }

    public static void handleFormRequestCreated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            CreateFormRequestResponse response = g.fromJson(m, CreateFormRequestResponse.class);
            // The create screens show (and lift their progress overlay on) errors of type
            // CREATE_SUGGESTION only, so a refused create is reported as that type to reach them.
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), MessageType.CREATE_SUGGESTION)) {
                // On success only the id of the new request is broadcast.
                MessageBroadcaster.broadcastFormRequestCreated(response.getFormRequestId());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_SUGGESTION, e);
        }
    }

    public static void handleFormRequestUpdated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            UpdateFormRequestResponse response = g.fromJson(m, UpdateFormRequestResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The request id is broadcast together with the state as
                // FormRequestStateDeserializer read it.
                MessageBroadcaster.broadcastFormRequestUpdated(response.getFormRequestId(), response.getState());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_FORM_REQUEST, e);
        }
    }
}
