/*
 * Parses the updated application from the JSON in the UPDATE_APPLICATION_TOPIC extra and passes
 * the object to each registered ApplicationUpdatedHandler.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;

/**
 * Consumes the application updated broadcast (prefix + UPDATE_APPLICATION_INTENT). Handlers get
 * the application of its JSON.
 */
public class ApplicationUpdatedReceiver extends LocalBroadcastReceiver {

    private List<ApplicationUpdatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final ApplicationUpdatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final ApplicationUpdatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Parsing uses MyMessageManager's Gson rather than a new instance, so any settings it
        // carries apply. A missing extra makes fromJson return null, which handlers receive as a
        // null application. Malformed JSON throws JsonSyntaxException after the broadcast was
        // consumed, so no handler runs.
        Application application = MyMessageManager.getInstance().getGson().fromJson(
                intent.getStringExtra("UPDATE_APPLICATION_TOPIC"), Application.class);
        for (ApplicationUpdatedHandler handler : mHandlers) {
            handler.handleApplicationUpdated(application);
        }
    }
}
