package team.uplink.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Part of the company-server stand-in: one publish of a client as the broker plugin hands it on,
 * `in/<user>/<clientId>/<topic>` with the payload the client sent.
 *
 * @param user     user name the client logged in with (the user id)
 * @param clientId the client's MQTT client id
 * @param topic    the topic the client published to
 * @param payload  the payload, unchanged
 */
record Request(String user, String clientId, String topic, byte[] payload) {

    /** parses `in/<user>/<clientId>/<topic>`; null for any other topic */
    static Request of(String brokerTopic, byte[] payload) {
        String[] parts = brokerTopic.split("/", 4);
        if (parts.length < 4 || !parts[0].equals("in")) {
            return null;
        }
        return new Request(parts[1], parts[2], parts[3], payload);
    }

    String text() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** the payload as a JSON object (the request objects of MessagePayloadCreator.getBytes) */
    JsonObject body() {
        return JsonParser.parseString(text()).getAsJsonObject();
    }

    /** the request id ("ri") the app put into the request, -1 if none */
    long requestId() {
        JsonObject b = body();
        return b.has("ri") ? b.get("ri").getAsLong() : -1;
    }
}
