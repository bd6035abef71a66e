/*
 * Marks a topic's notification as read when its broadcast arrives: it resets that topic's group
 * count to zero and dismisses the notification. An intent without a topic extra is ignored.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.NotificationsManager;

public class MarkAsReadReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        String topic = intent.getExtras().getString("topic", null);
        if(topic != null){
            // reset number on active notification to 0
            NotificationsManager.getInstance().setGroupNotification(topic, 0);

            // dismiss notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            // The notification id is topic.hashCode(), so this cancel only matches a notification
            // that was posted under that same id.
            notificationManager.cancel(topic.hashCode());
        }

    }


}
