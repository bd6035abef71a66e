package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Reads a status code sent as its int value ("sc": 0). An unknown value reads as UNKNOWN_ERROR.
 */
public class StatusCodeDeserializer implements JsonDeserializer<StatusCode> {

    @Override
    public StatusCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return StatusCode.fromInteger(json.getAsInt());
    }
}
