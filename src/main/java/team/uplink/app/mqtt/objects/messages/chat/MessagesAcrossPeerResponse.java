/*
 * Returns the peer group messages as a list of envelopes under "w", the key the other chat
 * responses use for envelopes, typed MESSAGES_ACROSS_PEER.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * Response to a MessagesAcrossPeerMessage: the user's peer group messages, each in its envelope.
 */
public class MessagesAcrossPeerResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Unlike ChatAllocatorResponse, no topic or direction is sent alongside the list.
     */
    @SerializedName("w")
    private List<CommMessageWrapper> mWrapperMessages;

    public MessagesAcrossPeerResponse(List<CommMessageWrapper> wrapperMessages, StatusCode code, long id) {
        super(MessageType.MESSAGES_ACROSS_PEER, code, id);

        mWrapperMessages = wrapperMessages;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }
}
