package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Likes or unlikes a news item; answered by a response of type NEWS_LIKE in the form of a
 * NewsReadResponse (topic and new likes count).
 */
public class NewsLikeMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("l")
    private boolean mLike;

    public NewsLikeMessage(String topic, boolean like, long id) {
        super(id);

        mTopic = topic;
        mLike = like;
    }
}
