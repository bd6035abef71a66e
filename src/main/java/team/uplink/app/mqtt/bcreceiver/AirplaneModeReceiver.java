package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Shows airplane mode as disabled data. When it is switched off, the MQTT service is started again
 * if a network is there; otherwise the connection waits for one (see NetworkChangeReceiver).
 */
public class AirplaneModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("state", false)) {
            MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.NOTCONNECTED_DATADISABLED);
        } else if (ConnectionDetector.isConnected()) {
            MqttServiceDelegate.startService(MyApplication.getContext());
        } else {
            MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET);
        }
    }
}
