package team.uplink.app.model.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.db.DatabaseHelper;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.service.MqttService;

/**
 * Local side of the groups: keeps each group's latest message in the database and asks
 * MqttService to subscribe to or unsubscribe from a group topic (the requests to the server are
 * in messages.GroupsManager).
 */
public class GroupsManager {
    private static GroupsManager sGroupsManager;

    private GroupsManager() {
    }

    public static GroupsManager getInstance() {
        if (sGroupsManager == null) {
            sGroupsManager = new GroupsManager();
        }
        return sGroupsManager;
    }

    /**
     * Stores the message as its group's latest: text, sender name and timestamp (which orders
     * the group list). The last call wins, whatever the timestamps. A message of a peer group
     * member topic updates that member's row of the peer group details instead.
     */
    public synchronized void setLatestMessage(CommMessage message) {
        if (message == null || message.getTopic() == null) {
            return;
        }
        String text = message.getText() == null ? "" : message.getText();
        String username = message.getDisplayName() == null ? "" : message.getDisplayName();
        String[] topic = new String[]{message.getTopic()};
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        ContentValues group = new ContentValues();
        group.put("group_last_message", text);
        group.put("group_last_message_username", username);
        group.put("group_lm_timestamp", message.getTimestamp());
        if (db.update("groups", group, "group_topic = ?", topic) > 0) {
            return;
        }

        ContentValues peerDetail = new ContentValues();
        peerDetail.put("pgd_last_message", text);
        peerDetail.put("pgd_last_message_username", username);
        peerDetail.put("pgd_lm_timestamp", message.getTimestamp());
        if (db.update("peer_groups_details", peerDetail, "pgd_topic = ?", topic) == 0) {
            Log.i("groups", "no group for the latest message of " + message.getTopic());
        }
    }

    /**
     * Asks MqttService to subscribe to the group topic (QoS 2), so its messages arrive while the
     * group is open.
     */
    public void subscribeToGroup(String topic) {
        sendToService("SUBSCRIBE", topic);
    }

    public void unsubscribeFromGroup(String topic) {
        sendToService("UNSUBSCRIBE", topic);
    }

    /**
     * The action carries the company prefix, as MqttServiceDelegate builds its actions.
     */
    private void sendToService(String action, String topic) {
        Intent intent = new Intent(MyApplication.getContext(), MqttService.class);
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + action);
        intent.putExtra("SUBSCRIBE_TOPIC", topic);
        MyApplication.getContext().startService(intent);
    }
}
