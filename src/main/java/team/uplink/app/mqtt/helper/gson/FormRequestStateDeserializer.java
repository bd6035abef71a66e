package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.model.objects.enums.FormRequestState;

/**
 * Reads a form request state sent as its int value; unknown values read as IN_PROGRESS.
 */
public class FormRequestStateDeserializer implements JsonDeserializer<FormRequestState> {

    @Override
    public FormRequestState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return FormRequestState.fromInteger(json.getAsInt());
    }
}
