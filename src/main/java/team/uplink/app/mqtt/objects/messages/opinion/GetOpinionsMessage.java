package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks for the polls older than the timestamp (microseconds), limited to the tags when given
 * (null: all the user's polls); answered by an OpinionsResponse.
 */
public class GetOpinionsMessage {

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("g")
    private List<String> mTags;

    public GetOpinionsMessage(long timestamp, List<String> tags) {
        mTimestamp = timestamp;
        mTags = tags;
    }
}
