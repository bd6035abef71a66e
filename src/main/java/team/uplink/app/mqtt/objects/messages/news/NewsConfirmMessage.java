package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Confirms (or withdraws the confirmation of) a news item that asks for one; answered by a
 * NewsConfirmResponse.
 */
public class NewsConfirmMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("f")
    private boolean mConfirm;

    public NewsConfirmMessage(String topic, boolean confirm, long id) {
        super(id);

        mTopic = topic;
        mConfirm = confirm;
    }
}
