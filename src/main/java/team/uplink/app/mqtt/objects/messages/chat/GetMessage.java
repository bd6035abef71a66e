package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Request for one message by its id, answered by a GetMessageResponse.
 */
public class GetMessage extends BaseIdMessage {

    @SerializedName("i")
    private String mMessageId;

    public GetMessage(String messageId, long id) {
        super(id);

        mMessageId = messageId;
    }
}
