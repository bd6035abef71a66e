package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A user's mark that a chat message is done, with the time it was set (microseconds). Stored as
 * JSON in comm_msg_done_marks.
 */
public class DoneMark {
    @SerializedName("u")
    private String mUserId;

    @SerializedName("y")
    private long mTimestamp;

    public DoneMark(String userId, long timestamp) {
        mUserId = userId;
        mTimestamp = timestamp;
    }

    public String getUserId() {
        return mUserId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
