package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * The owner's view of a peer group: one group row that stands for all its member topics
 * (peer_groups_details), with the peer group id stored in group_pg_id. Peer groups have no fixed
 * members.
 */
public class PeerGroup extends Group {
    @SerializedName("pg")
    private String mPeerGroupId;

    public PeerGroup(String peerGroupId, String topic, String title, List<User> members, String ownerId, GroupType groupType,
                     Tag tag, String lastMessage, String lastMessageUsername, long lastMessageTimestamp, int messageCount,
                     long imageTimestamp, boolean muted, JsonObject customFields) {
        super(topic, title, members, ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                messageCount, imageTimestamp, null, muted, customFields);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }
}
