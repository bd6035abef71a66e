package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Consumes a minion response, so the receiver of highest priority is the only one to act on it.
 * Handlers get the message type the response is for.
 */
public class MinionResponseReceiver extends LocalBroadcastReceiver {

    private List<MinionResponseHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MinionResponseHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MinionResponseHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        MessageType type = MessageType.fromInteger(intent.getIntExtra("MINION_TYPE", -1));
        for (MinionResponseHandler handler : mHandlers) {
            handler.handleMinionResponse(type);
        }
    }
}
