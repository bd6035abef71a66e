package team.uplink.app.mqtt.helper.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.DataMessage;
import team.uplink.app.mqtt.objects.messages.communication.ImageMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.mqtt.objects.messages.communication.VideoMessage;

/**
 * Register it for a base type (registerTypeAdapter(BaseOpinionIf.class, new
 * GsonInterfaceAdapter&lt;BaseOpinionIf&gt;())) whose JSON can hold one of its subclasses. The
 * subclass is read from the JSON: polls by their poll type "q" (multiple choice or single choice),
 * chat messages by their message type "mt". Any other JSON is read as the registered type itself,
 * with only the status code deserializer.
 */
public class GsonInterfaceAdapter<T> implements JsonDeserializer<T> {

    private static final Gson sPlainGson = new GsonBuilder()
            .registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer())
            .create();

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Type type = json.isJsonObject() ? getSubclass(json.getAsJsonObject(), typeOfT, context) : typeOfT;
        // The context would call this adapter again for the registered type itself.
        if (type == typeOfT) {
            return sPlainGson.fromJson(json, typeOfT);
        }
        return context.deserialize(json, type);
    }

    private static Type getSubclass(JsonObject json, Type type, JsonDeserializationContext context) {
        if (type == BaseOpinionIf.class || type == BaseOpinion.class) {
            boolean multipleChoice = context.deserialize(json.get("q"), PollType.class) == PollType.MULTIPLE_CHOICE;
            if (type == BaseOpinionIf.class) {
                return multipleChoice ? MultipleChoiceOpinionIf.class : OpinionIf.class;
            }
            return multipleChoice ? MultipleChoiceOpinion.class : Opinion.class;
        }
        if (type == CommMessage.class) {
            MessageType messageType = context.deserialize(json.get("mt"), MessageType.class);
            if (messageType != null) {
                switch (messageType) {
                    case TEXT:
                        return TextMessage.class;
                    case IMAGE:
                        return ImageMessage.class;
                    case VIDEO:
                        return VideoMessage.class;
                    case FILE:
                        return DataMessage.class;
                    case ADMIN:
                        return AdminCommMessage.class;
                    case TYPING:
                        return TypingChatMessage.class;
                    default:
                        break;
                }
            }
        }
        return type;
    }
}
