package team.uplink.app.mqtt.bcreceiver.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;

/**
 * Handles the ordered system broadcast (prefix + CREATE_APPLICATION_INTENT) and stops it from
 * reaching lower-priority receivers. Handlers get the stored application with the topic it carries;
 * a topic not stored notifies none.
 */
public class ApplicationCreatedReceiver extends BroadcastReceiver {

    private List<ApplicationCreatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final ApplicationCreatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final ApplicationCreatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        abortBroadcast();
        Application application = DbApplicationsManager.getApplicationWithTopic(
                intent.getStringExtra("CREATE_APPLICATION_TOPIC"));
        if (application != null) {
            for (ApplicationCreatedHandler handler : mHandlers) {
                handler.handleApplicationCreated(application);
            }
        }
    }
}
