package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

/**
 * Typing notice arriving on a group topic; names the user who is typing under CommMessage's
 * user id key.
 */
public class TypingMessage extends BaseResponseMessage {

    @SerializedName("u")
    private String mUserId;

    public TypingMessage(String userId) {
        super(MessageType.TYPING);

        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
