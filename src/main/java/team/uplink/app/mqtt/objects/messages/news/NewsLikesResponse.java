/*
 * Gives the liked news topics back as a Gson-serialized response whose type the constructor fixes
 * to NEWS_LIKES.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the likes request: the topics of the news the user likes.
 */
public class NewsLikesResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private ArrayList<String> mTopics;

    public NewsLikesResponse(ArrayList<String> topics, StatusCode code, long id) {
        super(MessageType.NEWS_LIKES, code, id);

        mTopics = topics;
    }

    /**
     * Returns the stored list itself, not a copy, so any change by the caller shows up in this
     * message.
     */
    public ArrayList<String> getTopics() {
        return mTopics;
    }
}
