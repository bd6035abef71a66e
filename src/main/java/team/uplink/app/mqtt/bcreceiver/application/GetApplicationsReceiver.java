/*
 * Parses a JSON array of applications from the GET_APPLICATIONS_JSON extra and gives the resulting
 * list to every registered GetApplicationsHandler.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.GetApplicationsHandler;

/**
 * Consumes the applications broadcast (prefix + GET_APPLICATIONS_INTENT). Handlers get the
 * applications of its JSON.
 */
public class GetApplicationsReceiver extends LocalBroadcastReceiver {

    private List<GetApplicationsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final GetApplicationsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final GetApplicationsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // This uses a new default Gson, unlike the receivers that take MyMessageManager's, so any
        // custom settings on that one do not apply here. The anonymous TypeToken keeps the
        // List<Application> element type. A missing extra gives handlers a null list.
        List<Application> applications = new Gson().fromJson(intent.getStringExtra("GET_APPLICATIONS_JSON"),
                new TypeToken<List<Application>>() {
                }.getType());
        for (GetApplicationsHandler handler : mHandlers) {
            handler.handleApplications(applications);
        }
    }
}
