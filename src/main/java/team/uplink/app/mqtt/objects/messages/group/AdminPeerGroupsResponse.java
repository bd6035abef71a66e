package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.PeerGroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the admin peer groups request: the peer groups the user administers, each with its
 * member topics.
 */
public class AdminPeerGroupsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("g")
    private List<PeerGroupIf> mPeerGroups;

    public AdminPeerGroupsResponse(List<PeerGroupIf> peerGroups, StatusCode code, long id) {
        super(MessageType.ADMIN_PEER_GROUPS, code, id);

        mPeerGroups = peerGroups;
    }

    public List<PeerGroupIf> getPeerGroups() {
        return mPeerGroups;
    }
}
