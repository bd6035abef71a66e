package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * The envelope in which the server delivers every message: the sender (client id, user id,
 * display name), the server's timestamp (microseconds) and message id, and the payload under "m".
 * Chat messages listed in a response also carry their group topic ("p").
 */
public class CommMessageWrapper {

    private static final Gson sGson = new Gson();

    @SerializedName("t")
    private long mTimestamp;

    @SerializedName("c")
    private String mClientId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("b")
    private String mUsername;

    @SerializedName("i")
    private String mId;

    @SerializedName("p")
    private String mTopic;

    @SerializedName("m")
    private JsonObject mMessage;

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getId() {
        return mId;
    }

    /**
     * The envelope's topic, else the one the payload names.
     */
    public String getTopic() {
        if (mTopic == null && mMessage != null && mMessage.has("p")) {
            return mMessage.get("p").getAsString();
        }
        return mTopic;
    }

    /**
     * Parses the payload as the chat message its "mt" names: an AdminCommMessage for ADMIN, a
     * MediaMessage for IMAGE, VIDEO, FILE and DATA, a TextMessage otherwise. Sender, id and
     * timestamp are the payload's own; callers set them from the envelope.
     */
    public CommMessage getMessage() {
        if (mMessage == null) {
            return null;
        }
        MessageType type = sGson.fromJson(mMessage.get("mt"), MessageType.class);
        Class<? extends CommMessage> messageClass = TextMessage.class;
        if (type != null) {
            switch (type) {
                case ADMIN:
                    messageClass = AdminCommMessage.class;
                    break;
                case IMAGE:
                case VIDEO:
                case FILE:
                case DATA:
                    messageClass = MediaMessage.class;
                    break;
            }
        }
        return sGson.fromJson(mMessage, messageClass);
    }
}
