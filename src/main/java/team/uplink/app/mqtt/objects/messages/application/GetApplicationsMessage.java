package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks for the applications older than the timestamp (microseconds), limited to the tags and the
 * state when given (null: all the user's applications); answered by an ApplicationsResponse.
 */
public class GetApplicationsMessage {

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("g")
    private List<String> mTags;

    @SerializedName("s")
    private String mStateId;

    public GetApplicationsMessage(long timestamp, List<String> tags, String stateId) {
        mTimestamp = timestamp;
        mTags = tags;
        mStateId = stateId;
    }
}
