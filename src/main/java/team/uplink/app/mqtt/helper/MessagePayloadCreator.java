package team.uplink.app.mqtt.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/**
 * Turns request and chat message objects into MQTT payloads (UTF-8 JSON).
 */
public class MessagePayloadCreator {

    private static final Gson sGson = new Gson();
    private static final Gson sExposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * All fields of the object (except transient ones).
     */
    public static byte[] getBytes(Object object) {
        return sGson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the fields marked @Expose, e.g. the text and sender id of a chat message without its
     * local and server-set fields.
     */
    public static byte[] getBytesWithExcludes(Object object) {
        return sExposeGson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }
}
