/*
 * On each broadcast it receives, schedules the MQTT sync job, the daily and periodic MQTT jobs,
 * and the office start alarm, so background syncing resumes without the app being opened.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.mqtt.MqttDailyJob;
import team.uplink.app.mqtt.MqttPeriodicJob;
import team.uplink.app.mqtt.MqttSyncJob;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("OnBootReceiver", "received");

        MqttSyncJob.scheduleJob();
        MqttDailyJob.schedule();
        MqttPeriodicJob.schedule();

        OfficeTimeHelper.getInstance().scheduleOfficeStartAlarm();
    }

}
