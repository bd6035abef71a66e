package team.uplink.app.model.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Receives the alarm OfficeTimeHelper sets for the start of the office hours. Outside the office
 * hours NotificationReceiver posts nothing, so at the start the user is told once about the chat
 * messages that are still unread (the generic chat notification). The alarm is one-shot: the
 * next start is scheduled here.
 */
public class OfficeNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("OfficeNotificationReceiver", "office time starts");

        if (DbManager.getInstance().getGroupNotificationSum() > 0) {
            MessageBroadcaster.broadcastDefaultNotification(MessageType.TEXT.name());
        }

        OfficeTimeHelper.getInstance().scheduleOfficeStartAlarm();
    }
}
