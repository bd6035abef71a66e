package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Request for the stored messages of a group: those older than the timestamp, or with since set,
 * those newer than it. Timestamps are in microseconds like the server's.
 */
public class ChatAllocatorMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("s")
    private boolean mSince;

    public ChatAllocatorMessage(String topic, long timestamp, boolean since) {
        mTopic = topic;
        mTimestamp = timestamp;
        mSince = since;
    }
}
