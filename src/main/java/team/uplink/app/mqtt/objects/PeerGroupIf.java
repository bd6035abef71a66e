package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wire form of a peer group as its owner gets it: the group, its peer group id and one detail
 * per member topic.
 */
public class PeerGroupIf extends GroupIf {
    @SerializedName("pg")
    private String mPeerGroupId;

    @SerializedName("d")
    private List<AdminPeerGroupDetail> mDetails;

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }
}
