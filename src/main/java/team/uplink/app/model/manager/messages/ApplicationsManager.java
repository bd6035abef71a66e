/*
 * Builds the application requests, publishes them through MyMessageManager.send, and turns the
 * server's answers into database writes and broadcasts. The send methods and the handlers never
 * call each other; MyMessageManager.handleMessage routes each answer here by its message type.
 * Every handler follows the same steps. It reads the envelope's "m" object with the shared Gson.
 * It stops unless isStatusCodeOk passes, and that check has already broadcast any error. It then
 * stores the result and broadcasts it. The envelope is parsed before each try, so a failure at
 * that point leaves the handler and reaches the catch in handleMessage instead.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.application.ApplicationCreatedResponse;
import team.uplink.app.mqtt.objects.messages.application.ApplicationDeletedResponse;
import team.uplink.app.mqtt.objects.messages.application.ApplicationStatesResponse;
import team.uplink.app.mqtt.objects.messages.application.ApplicationsResponse;
import team.uplink.app.mqtt.objects.messages.application.GetApplicationsMessage;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateMessage;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateResponse;

/**
 * Requests about applications (pages of applications, the states they can have, changing the
 * state of one) and the handlers of their responses.
 */
public class ApplicationsManager {

    /**
     * A page older than the timestamp (microseconds); tagIds and stateId narrow it when not null.
     */
    public static void getApplications(IMqttClient client, long timestamp, List<String> tagIds, String stateId) {
        // QoS 2 asks the broker for exactly-once delivery, and the message is not retained. A null
        // client sends through the MQTT service (see MyMessageManager.send).
        MyMessageManager.send(client, "b/m/v1/applications_get",
                MessagePayloadCreator.getBytes(new GetApplicationsMessage(timestamp, tagIds, stateId)), false, 2);
    }

    public static void getApplicationStates(IMqttClient client) {
        // The request has no parameters, so the payload is an empty JSON object.
        MyMessageManager.send(client, "b/m/v1/application_states", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    public static void updateApplicationState(IMqttClient client, String topic, String stateId) {
        // Each call draws a new message id from DbManager and sends it inside the state change
        // message.
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/application_state",
                MessagePayloadCreator.getBytes(new UpdateApplicationStateMessage(topic, stateId, mid)), false, 2);
    }

    public static void handleApplications(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            // If "m" is absent, Gson returns null for the null element, and the null check below
            // turns that into a silent no-op.
            ApplicationsResponse response = g.fromJson(m, ApplicationsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The page is stored first. The same list is then serialized with the shared Gson
                // and broadcast as one JSON string.
                DbApplicationsManager.insertApplications(response.getApplications());
                MessageBroadcaster.broadcastGetApplications(g.toJson(response.getApplications()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.APPLICATIONS, e);
        }
    }

    public static void handleApplicationStates(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ApplicationStatesResponse response = g.fromJson(m, ApplicationStatesResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                DbApplicationsManager.insertApplicationStates(response.getStates());
                // Only the response type is broadcast. The states themselves go only to the
                // database through insertApplicationStates.
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GET_APPLICATION_STATES, e);
        }
    }

    /**
     * Stores the new state of a stored application and broadcasts the application as updated.
     */
    public static void handleApplicationStateUpdated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            UpdateApplicationStateResponse response = g.fromJson(m, UpdateApplicationStateResponse.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            // The application is looked up by the topic the answer names. If none is stored,
            // nothing is written or broadcast and no error is reported.
            Application application = DbApplicationsManager.getApplicationWithTopic(response.getTopic());
            if (application != null) {
                application.setState(response.getState());
                // The changed object is written back as a one-element list through the same insert
                // that stores whole pages.
                DbApplicationsManager.insertApplications(Collections.singletonList(application));
                MessageBroadcaster.broadcastApplicationUpdated(g.toJson(application));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_APPLICATION_STATE, e);
        }
    }

    /**
     * Stores an application the server pushed and tells the screens (and notifications) of it.
     */
    public static void handleApplicationCreated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ApplicationCreatedResponse response = g.fromJson(m, ApplicationCreatedResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The insert comes before the broadcast, and the broadcast carries only the new
                // application's topic.
                DbApplicationsManager.insertApplications(Collections.singletonList(response.getApplication()));
                MessageBroadcaster.broadcastApplicationCreated(response.getApplication().getTopic());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.APPLICATION_CREATED, e);
        }
    }

    public static void handleApplicationDeleted(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ApplicationDeletedResponse response = g.fromJson(m, ApplicationDeletedResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The application is removed from the database by topic, and then only that topic
                // is broadcast.
                DbApplicationsManager.deleteApplication(response.getTopic());
                MessageBroadcaster.broadcastApplicationDeleted(response.getTopic());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.APPLICATION_DELETED, e);
        }
    }
}
