/*
 * Answers a CHAT_ALLOCATOR request by echoing its topic "p" and direction "s" under the request's
 * own keys, so the caller can tell which group and which side of the timestamp the envelopes under
 * "w" belong to without keeping the request.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * Response to a ChatAllocatorMessage: the group topic and direction of the request, and the
 * messages found, each in the envelope it was published in.
 */
public class ChatAllocatorResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * True when the messages are newer than the request's timestamp, false when older, as set in
     * ChatAllocatorMessage.
     */
    @SerializedName("s")
    private boolean mSince;

    /**
     * Each entry keeps the envelope the message was published in, so it is read the same way as a
     * live message.
     */
    @SerializedName("w")
    private List<CommMessageWrapper> mWrapperMessages;

    public ChatAllocatorResponse(String topic, boolean since, List<CommMessageWrapper> wrapperMessages,
                                 StatusCode code, long id) {
        super(MessageType.CHAT_ALLOCATOR, code, id);

        mTopic = topic;
        mSince = since;
        mWrapperMessages = wrapperMessages;
    }

    public String getTopic() {
        return mTopic;
    }

    public boolean isSince() {
        return mSince;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }
}
