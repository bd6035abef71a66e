package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Searches the news for a hash tag: at most limit items older than the timestamp, limited to the
 * tags when given; answered by a QueryNewsResponse.
 */
public class QueryNewsMessage {

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("h")
    private String mHashTag;

    @SerializedName("n")
    private int mLimit;

    @SerializedName("g")
    private List<String> mTags;

    public QueryNewsMessage(long timestamp, String hashTag, int limit, List<String> tags) {
        mTimestamp = timestamp;
        mHashTag = hashTag;
        mLimit = limit;
        mTags = tags;
    }
}
