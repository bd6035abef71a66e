package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Follows the network of the device while a screen is resumed: a network coming up (re)starts the
 * MQTT service, a lost network is shown as waiting for internet.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectionDetector.isConnected()) {
            Log.i("mqtt", "network available");
            MqttServiceDelegate.startService(MyApplication.getContext());
        } else {
            MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET);
        }
    }
}
