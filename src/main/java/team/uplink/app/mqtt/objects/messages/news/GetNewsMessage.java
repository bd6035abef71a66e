package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks for the news older than the timestamp (microseconds), limited to the tags when given
 * (null: all the user's news); answered by a NewsResponse.
 */
public class GetNewsMessage {

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("g")
    private List<String> mTags;

    public GetNewsMessage(long timestamp, List<String> tags) {
        mTimestamp = timestamp;
        mTags = tags;
    }
}
