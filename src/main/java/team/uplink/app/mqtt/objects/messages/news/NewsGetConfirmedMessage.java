package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Asks for the topics of the news the user confirmed, limited to the tags when given (null: all);
 * answered by a NewsGetConfirmedResponse.
 */
public class NewsGetConfirmedMessage extends BaseIdMessage {

    @SerializedName("g")
    private List<String> mTags;

    public NewsGetConfirmedMessage(List<String> tags, long id) {
        super(id);

        mTags = tags;
    }
}
