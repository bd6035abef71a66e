package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wire form of a pinboard, under the same keys as Pinboard; tags are given by id.
 */
public class PinboardIf {
    @SerializedName("i")
    private String mId;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("g")
    private List<String> mTags;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getTags() {
        return mTags;
    }
}
