package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;

/**
 * One row of a peer group's overview: the member topic's detail, its group and the member. Entries
 * are equal when their details have the same topic and owner.
 */
public class PeerGroupEntry {
    private AdminPeerGroupDetail mDetail;
    private Group mGroup;
    private User mUser;

    public PeerGroupEntry(AdminPeerGroupDetail detail, Group group, User user) {
        mDetail = detail;
        mGroup = group;
        mUser = user;
    }

    public AdminPeerGroupDetail getDetail() {
        return mDetail;
    }

    public Group getGroup() {
        return mGroup;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PeerGroupEntry)) {
            return false;
        }
        AdminPeerGroupDetail detail = ((PeerGroupEntry) o).getDetail();
        return (mDetail.getTopic() + "/" + mDetail.getOwnerId()).equals(detail.getTopic() + "/" + detail.getOwnerId());
    }

    @Override
    public int hashCode() {
        return (mDetail.getTopic() + "/" + mDetail.getOwnerId()).hashCode();
    }
}
