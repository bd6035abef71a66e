package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Handles app notification counts for:
 * - topics (opinions, news, applications, pinboards, overview).<br>
 * - group specific.<br>
 * and keeps the app icon badge in sync.
 */

public class NotificationsManager {
    private static NotificationsManager sNotificationsManager;

    public static final int OVERVIEW_INDEX = 100;

    public static final int OPINIONS_INDEX = 1;
    public static final int NEWS_INDEX = 2;
    public static final int GROUPS_INDEX = 3;
    public static final int APPLICATIONS_INDEX = 4;
    public static final int PINBOARDS_INDEX = 5;

    private static final String OPINIONS_KEY = "notification_opinions_count";
    private static final String NEWS_KEY = "notification_news_count";
    private static final String GROUPS_KEY = "notification_groups_count";
    private static final String APPLICATIONS_KEY = "notification_applications_count";
    private static final String PINBOARDS_KEY = "notification_pinboards_count";

    private static final int INDEX_COUNT = 6;

    private SharedPreferences mPrefs;

    private int[] mNotificationsCounts;

    private NotificationsManager() {
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mNotificationsCounts = new int[INDEX_COUNT];
        mNotificationsCounts[OPINIONS_INDEX] = mPrefs.getInt(OPINIONS_KEY, 0);
        mNotificationsCounts[NEWS_INDEX] = mPrefs.getInt(NEWS_KEY, 0);
        mNotificationsCounts[APPLICATIONS_INDEX] = mPrefs.getInt(APPLICATIONS_KEY, 0);
        mNotificationsCounts[PINBOARDS_INDEX] = mPrefs.getInt(PINBOARDS_KEY, 0);
    }

    public static NotificationsManager getInstance() {
        if (sNotificationsManager == null) {
            sNotificationsManager = new NotificationsManager();
        }
        return sNotificationsManager;
    }

    private void setNotifications(int count, int notificationIndex) {
        if (notificationIndex >= 0 && notificationIndex < mNotificationsCounts.length) {
            mNotificationsCounts[notificationIndex] = count;
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            switch (notificationIndex) {
                case OPINIONS_INDEX:
                    prefsEditor.putInt(OPINIONS_KEY, count);
                    break;
                case NEWS_INDEX:
                    prefsEditor.putInt(NEWS_KEY, count);
                    break;
                case GROUPS_INDEX:
                    break;
                case APPLICATIONS_INDEX:
                    prefsEditor.putInt(APPLICATIONS_KEY, count);
                    break;
                case PINBOARDS_INDEX:
                    prefsEditor.putInt(PINBOARDS_KEY, count);
                    break;
            }
            prefsEditor.apply();
            ShortcutBadger.applyCount(MyApplication.getContext(), getInstance().getOverallNotificationCount());
        }
    }

    /**
     * Reset notification for certain topic
     *
     * @param topicIndex one of the *_INDEX constants
     */
    public void resetNotifications(int topicIndex) {
        setNotifications(0, topicIndex);
    }

    public void addNotification(int topicIndex) {
        mNotificationsCounts[topicIndex]++;
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        switch (topicIndex) {
            case OPINIONS_INDEX:
                prefsEditor.putInt(OPINIONS_KEY, mNotificationsCounts[topicIndex]);
                break;
            case NEWS_INDEX:
                prefsEditor.putInt(NEWS_KEY, mNotificationsCounts[topicIndex]);
                break;
            case GROUPS_INDEX:
                break;
            case APPLICATIONS_INDEX:
                prefsEditor.putInt(APPLICATIONS_KEY, mNotificationsCounts[topicIndex]);
                break;
            case PINBOARDS_INDEX:
                prefsEditor.putInt(PINBOARDS_KEY, mNotificationsCounts[topicIndex]);
                break;
        }
        prefsEditor.apply();
        ShortcutBadger.applyCount(MyApplication.getContext(), getInstance().getOverallNotificationCount());
    }

    public String getNotifications(int topicIndex) {
        int countValue = 0;
        switch (topicIndex) {
            case OPINIONS_INDEX:
            case NEWS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case GROUPS_INDEX:
                countValue = getGroupNotificationSum();
                break;
            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case OVERVIEW_INDEX:
                countValue += mNotificationsCounts[APPLICATIONS_INDEX];
                countValue += mNotificationsCounts[PINBOARDS_INDEX];
                break;
            default:
                // unknown indexes result in 0
                break;
        }
        if (countValue == 0) {
            return MyApplication.getContext().getString(R.string.empty_value);
        } else if (countValue > 99) {
            return MyApplication.getContext().getString(R.string.ninety_nine_plus);
        } else {
            return String.valueOf(countValue);
        }
    }

    public int getNotificationsInt(int topicIndex) {
        int countValue = 0;
        switch (topicIndex) {
            case OPINIONS_INDEX:
            case NEWS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case GROUPS_INDEX:
                countValue = getGroupNotificationSum();
                break;
            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case OVERVIEW_INDEX:
                countValue += mNotificationsCounts[APPLICATIONS_INDEX];
                countValue += mNotificationsCounts[PINBOARDS_INDEX];
                break;
            default:
                // unknown indexes result in 0
                break;
        }
        return countValue;
    }

    /**
     * Returns whether a topic has any unread notifications.
     *
     * @param topicIndex one of the *_INDEX constants
     * @return true if topic has any notifications. else false.
     */
    public boolean doNotificationsExist(int topicIndex) {
        int countValue = 0;
        switch (topicIndex) {
            case OPINIONS_INDEX:
            case NEWS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case GROUPS_INDEX:
                countValue = getGroupNotificationSum();
                break;
            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                countValue = mNotificationsCounts[topicIndex];
                break;
            case OVERVIEW_INDEX:
                countValue += (mNotificationsCounts[APPLICATIONS_INDEX] + mNotificationsCounts[PINBOARDS_INDEX]);
                break;
            default: // unknown indexes result in 0
                break;
        }
        return countValue != 0;
    }

    public void incrementGroupNotification(String groupId) {
        Group group = DbManager.getInstance().getGroup(groupId);
        if (group != null) {
            group.setMessageCount(group.getMessageCount() + 1);
            DbManager.getInstance().insertGroup(group);
        } else {
            String peerId = DbManager.getInstance().getPeerGroupId(groupId);
            if (peerId != null) {
                AdminPeerGroupDetail adminPeerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(groupId);
                adminPeerGroupDetail.setMessageCount(adminPeerGroupDetail.getMessageCount() + 1);
                DbManager.getInstance().insertAdminPeerGroupDetail(peerId, adminPeerGroupDetail);
                PeerGroup adminPeerGroup = DbManager.getInstance().getAdminPeerGroup(peerId);
                if (adminPeerGroup != null) {
                    adminPeerGroup.setMessageCount(adminPeerGroup.getMessageCount() + 1);
                    DbManager.getInstance().insertAdminPeerGroup(adminPeerGroup);
                }
            }
        }
        ShortcutBadger.applyCount(MyApplication.getContext(), getInstance().getOverallNotificationCount());
    }

    public void resetGroupNotifications() {
        List<Group> groups = DbManager.getInstance().getGroups();
        for (Group group : groups) {
            // peer groups whose owner is another user: reset their peer group details and admin peer group instead of the group itself
            if (!(group.getGroupType() == GroupType.PEER && !MyUserManager.getInstance().isMyUserId(group.getOwnerId()))) {
                group.setMessageCount(0);
                DbManager.getInstance().insertGroup(group);
            } else {
                List<PeerGroupEntry> peerGroupEntries = DbManager.getInstance().getPeerGroupEntries(group.getTopic());
                List<AdminPeerGroupDetail> adminPeerGroupDetails = new ArrayList<>();
                for (PeerGroupEntry peerGroupEntry : peerGroupEntries) {
                    AdminPeerGroupDetail adminPeerGroupDetail = peerGroupEntry.getDetail();
                    if (adminPeerGroupDetail != null) {
                        adminPeerGroupDetail.setMessageCount(0);
                        adminPeerGroupDetails.add(adminPeerGroupDetail);
                    }
                }
                DbManager.getInstance().insertAdminPeerGroupDetails(group.getTopic(), adminPeerGroupDetails);
                PeerGroup adminPeerGroup = DbManager.getInstance().getAdminPeerGroup(group.getTopic());
                if (adminPeerGroup != null) {
                    adminPeerGroup.setMessageCount(0);
                    DbManager.getInstance().insertAdminPeerGroup(adminPeerGroup);
                }
            }
        }
        ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
        MessageBroadcaster.broadcastGroupsReceived(new ArrayList<>());
    }

    public void setGroupNotification(String groupId, int count) {
        Group group = DbManager.getInstance().getGroup(groupId);
        if (group != null) {
            group.setMessageCount(count);
            DbManager.getInstance().insertGroup(group);
        } else {
            String peerId = DbManager.getInstance().getPeerGroupId(groupId);
            if (peerId != null) {
                AdminPeerGroupDetail adminPeerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(groupId);
                adminPeerGroupDetail.setMessageCount(count);
                DbManager.getInstance().insertAdminPeerGroupDetail(peerId, adminPeerGroupDetail);
                PeerGroup adminPeerGroup = DbManager.getInstance().getAdminPeerGroup(peerId);
                if (adminPeerGroup != null) {
                    adminPeerGroup.setMessageCount(count);
                    DbManager.getInstance().insertAdminPeerGroup(adminPeerGroup);
                }
            }
        }
        ShortcutBadger.applyCount(MyApplication.getContext(), getInstance().getOverallNotificationCount());
    }

    private int getGroupNotificationSum() {
        return DbManager.getInstance().getGroupNotificationSum();
    }

    /**
     * Get the notification for a group.
     *
     * @param topic Group Topic
     * @return -1 if group does not exist.
     */
    public int getGroupNotificationCount(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            return group.getMessageCount();
        } else {
            String peerId = DbManager.getInstance().getPeerGroupId(topic);
            if (peerId != null) {
                AdminPeerGroupDetail adminPeerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(topic);
                if (adminPeerGroupDetail != null) {
                    return adminPeerGroupDetail.getMessageCount();
                }
            }
        }
        return -1;
    }

    private int getOverallNotificationCount() {
        int totalMessages = getGroupNotificationSum();
        for (int count : mNotificationsCounts) {
            totalMessages += count;
        }
        return totalMessages;
    }
}
