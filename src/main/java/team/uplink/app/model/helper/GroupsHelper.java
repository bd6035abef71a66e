package team.uplink.app.model.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Group topics and titles. The server makes the topics and their prefix tells the kind of group:
 * g/o/ one-on-one, g/u/ user group, g/t/ tag group, g/p/ peer group (member topics
 * g/p/&lt;n&gt;/&lt;userId&gt;), g/n/ news, g/v/ opinion and g/a/ application boards.
 */
public class GroupsHelper {

    /**
     * Returns null for a null topic or one without a known group prefix (e.g. c/&lt;clientId&gt;).
     */
    public static GroupType getGroupType(String topic) {
        if (topic == null || topic.length() < 4 || !topic.startsWith("g/") || topic.charAt(3) != '/') {
            return null;
        }
        switch (topic.charAt(2)) {
            case 'o':
                return GroupType.ONE_ON_ONE;
            case 'u':
                return GroupType.USER;
            case 't':
                return GroupType.TAG;
            case 'p':
                return GroupType.PEER;
            case 'n':
                return GroupType.NEWS;
            case 'v':
                return GroupType.OPINION;
            case 'a':
                return GroupType.APPLICATION;
            default:
                return null;
        }
    }

    /**
     * The topic of a member's part of a peer group, e.g. ("g/p/7", "u12") gives "g/p/7/u12".
     */
    public static String getPeerGroupTopic(String peerGroupTopic, String userId) {
        return peerGroupTopic + "/" + userId;
    }

    /**
     * The title shown for a group: a one-on-one group is named after the other member, a peer
     * group owned by someone else after its owner, a tag group without title after its tag; every
     * other group by its own title.
     */
    public static String getGroupTitle(Group group) {
        if (group.getGroupType() != null) {
            switch (group.getGroupType()) {
                case ONE_ON_ONE:
                    for (String memberId : getMemberIds(group)) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            User user = DbManager.getInstance().getUser(memberId);
                            return user != null ? user.getName()
                                    : MyApplication.getContext().getString(R.string.user_deleted);
                        }
                    }
                    break;
                case PEER:
                    if (group.getOwnerId() != null && !MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        return getGroupTitle(group, DbManager.getInstance().getUser(group.getOwnerId()));
                    }
                    break;
                case TAG:
                    if ((group.getTitle() == null || group.getTitle().isEmpty()) && group.getTag() != null) {
                        return group.getTag().getName();
                    }
                    break;
            }
        }
        return group.getTitle() == null ? "" : group.getTitle();
    }

    /**
     * The title of a member's part of a peer group: the group's title and the member's name, e.g.
     * "Night shift - Anna Weber". Without the member (deleted user) only the group's title.
     */
    public static String getGroupTitle(Group peerGroup, User member) {
        String title = peerGroup.getTitle() == null ? "" : peerGroup.getTitle();
        if (member == null || member.getName() == null) {
            return title;
        }
        return title.isEmpty() ? member.getName() : title + " - " + member.getName();
    }

    /**
     * Fixed members (a JSON array of user ids) when stored, else the ids of the members.
     */
    private static List<String> getMemberIds(Group group) {
        List<String> ids = new ArrayList<>();
        if (group.getFixedMembers() != null && !group.getFixedMembers().isEmpty()) {
            List<String> fixed = new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {
            }.getType());
            if (fixed != null) {
                ids.addAll(fixed);
            }
        } else if (group.getMembers() != null) {
            for (User user : group.getMembers()) {
                ids.add(user.getId());
            }
        }
        return ids;
    }
}
