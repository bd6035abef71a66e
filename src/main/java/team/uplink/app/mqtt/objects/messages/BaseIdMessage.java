package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Base of requests whose response must be matched to them: the request id ("ri") comes back in
 * the response's "ri".
 */
public class BaseIdMessage {

    @SerializedName("ri")
    private long mId;

    public BaseIdMessage(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }
}
