/*
 * Decodes a connection status, sent as an enum ordinal along with optional text, and hands both to
 * every registered StatusHandler.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Passes connection status changes (action prefix + "STATUS") on. Not consumed: every screen may
 * show the status. Without a status in the intent the stored one is passed.
 */
public class StatusReceiver extends LocalBroadcastReceiver {

    private List<StatusHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final StatusHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final StatusHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MqttUtils.ConnectionStatus[] values = MqttUtils.ConnectionStatus.values();
        // The extra is an ordinal, so its meaning follows the declared order of ConnectionStatus,
        // and reordering the constants changes what values already sent mean.
        int ordinal = intent.getIntExtra("STATUS_STATUS", -1);
        // Values out of range fall back to the stored status: a missing extra gives -1, which
        // fails the >= 0 test, so the status held by MyUserManager is used, and an index equal to
        // values.length also falls back.
        MqttUtils.ConnectionStatus status = ordinal >= 0 && ordinal < values.length
                ? values[ordinal] : MyUserManager.getInstance().getConnectionStatus();
        String message = intent.getStringExtra("STATUS_MESSAGE");
        for (StatusHandler handler : mHandlers) {
            handler.handleStatus(status, message);
        }
    }
}
