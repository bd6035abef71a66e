/*
 * Relays the id of a deleted application, read from the DELETE_APPLICATION_TOPIC extra, to each
 * registered ApplicationDeletedHandler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.application.ApplicationDeletedHandler;

/**
 * Consumes the application deleted broadcast (prefix + DELETE_APPLICATION_INTENT). Handlers get
 * the id of the application.
 */
public class ApplicationDeletedReceiver extends LocalBroadcastReceiver {

    private List<ApplicationDeletedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final ApplicationDeletedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final ApplicationDeletedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is called before the handlers run, so it happens even if one of them throws.
        consumeBroadcast();
        // Nothing is looked up or checked here: a missing extra reaches every handler as null, and
        // an id that matches no stored application is passed on unchanged.
        String applicationId = intent.getStringExtra("DELETE_APPLICATION_TOPIC");
        for (ApplicationDeletedHandler handler : mHandlers) {
            handler.handleApplicationDeleted(applicationId);
        }
    }
}
