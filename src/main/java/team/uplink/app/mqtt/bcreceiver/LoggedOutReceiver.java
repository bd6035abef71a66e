/*
 * Relays the logged out broadcast as a call with no arguments on each registered LoggedOutHandler;
 * the intent carries nothing the handlers need.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;

/**
 * Consumes the logged out broadcast and tells its handlers.
 */
public class LoggedOutReceiver extends LocalBroadcastReceiver {

    private List<LoggedOutHandler> mHandlers = new ArrayList<>();
    /**
     * Adding an equal handler twice is ignored, so it is told only once per broadcast, and
     * removing a handler that is not registered does nothing.
     */
    public void registerHandler(final LoggedOutHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final LoggedOutHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        for (LoggedOutHandler handler : mHandlers) {
            handler.handleLoggedOut();
        }
    }
}
