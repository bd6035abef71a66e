/*
 * Keeps the MQTT service alive with a self-repeating alarm: each alarm pings the service and sets
 * the next one 60 seconds later, while the app is in the foreground and the user is logged in.
 * Once either check fails, no new alarm is set and the chain stops.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

public class PingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // pump service
        Log.i("mqtt", "Ping sender");

        if(MyApplication.isInForeground() && MyUserManager.getInstance().isLoggedIn()) {
            MqttServiceDelegate.ping(MyApplication.getContext());
            scheduleNextPing();
        }
    }

    public static void scheduleNextPing() {
        if(MyUserManager.getInstance().isLoggedIn()) {
            // Schedule the next wake up event
            Intent intent = new Intent(MyApplication.getContext(), PingReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces the pending alarm rather than adding another one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar wakeUpTime = Calendar.getInstance();
            wakeUpTime.add(Calendar.SECOND, 60);
            AlarmManager aMgr = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
        }
    }
}
