/*
 * Holds a news-confirmed response: the base message built with type NEWS_CONFIRMED, a status code
 * and an id, plus a list of topics read and replaced through a plain getter and setter.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsGetConfirmedResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Gson reads and writes this list under the key "p".
     */
    @SerializedName("p")
    private ArrayList<String> mTopics;

    public NewsGetConfirmedResponse(ArrayList<String> topics, StatusCode statusCode, long id) {
        super(MessageType.NEWS_CONFIRMED, statusCode, id);

        mTopics = topics;
    }

    public ArrayList<String> getTopics() {
        return mTopics;
    }

    public void setTopics(ArrayList<String> topics) {
        mTopics = topics;
    }
}
