package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the polls the user created, older than the timestamp (microseconds); answered by a
 * GetMyOpinionsResponse.
 */
public class GetMyOpinionsMessage {

    @SerializedName("y")
    private long mTimestamp;

    public GetMyOpinionsMessage(long timestamp) {
        mTimestamp = timestamp;
    }
}
