package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Request to replace the text of a message, under the same keys as UpdateCommMessageResponse.
 */
public class UpdateCommMessageText extends BaseIdMessage {

    @SerializedName("i")
    private String mMessageId;

    @SerializedName("t")
    private String mText;

    public UpdateCommMessageText(String messageId, String text, long id) {
        super(id);

        mMessageId = messageId;
        mText = text;
    }
}
