package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Request for the messages of the peer group conversations the user takes part in (as a member
 * its own, as an admin all members' of the group), older than the given timestamp (microseconds).
 */
public class MessagesAcrossPeerMessage {

    @SerializedName("u")
    private String mUserId;

    @SerializedName("y")
    private long mUntil;

    public MessagesAcrossPeerMessage(String userId, long until) {
        mUserId = userId;
        mUntil = until;
    }
}
