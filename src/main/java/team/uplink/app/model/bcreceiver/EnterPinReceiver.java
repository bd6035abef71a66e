/*
 * Consumes each PIN-entry broadcast and calls every registered handler, in the order they
 * registered.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.EnterPinHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * Consumes the request to enter the PIN and passes it to its handlers.
 */
public class EnterPinReceiver extends LocalBroadcastReceiver {

    private List<EnterPinHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final EnterPinHandler handler) {
        // contains uses equals, so registering the same handler again adds nothing and it is still
        // called once per broadcast.
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final EnterPinHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        for (EnterPinHandler handler : mHandlers) {
            handler.handleEnterPin();
        }
    }
}
