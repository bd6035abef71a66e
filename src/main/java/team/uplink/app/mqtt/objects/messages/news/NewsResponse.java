/*
 * Holds a list of news items in a Gson-serialized response. The constructor fixes the type to
 * GET_NEWS and passes code and id to the base.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetNewsMessage: a page of news items.
 */
public class NewsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Read and written under JSON key "n".
     */
    @SerializedName("n")
    private List<NewsIf> mNews;

    public NewsResponse(List<NewsIf> news, StatusCode code, long id) {
        super(MessageType.GET_NEWS, code, id);

        mNews = news;
    }

    public List<NewsIf> getNews() {
        return mNews;
    }
}
