/*
 * Serves two broadcasts with one receiver: the suffix of the action picks which JSON extra to
 * parse and which FormsHandler method receives the list. The list is parsed once, and the same
 * instance goes to every handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.form;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.mqtt.handler.form.FormsHandler;

/**
 * Consumes the broadcasts of form request lists: the user's own (prefix + MY_FORM_REQUESTS_INTENT)
 * and those filed to the forms the user handles (prefix + ALL_FORM_REQUESTS_INTENT). Handlers get
 * the requests of its JSON.
 */
public class FormRequestsReceiver extends LocalBroadcastReceiver {

    private List<FormsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final FormsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final FormsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Gson gson = MyMessageManager.getInstance().getGson();
        // The check uses the suffix, so the action prefix does not matter; an action ending in
        // MY_FORM_REQUESTS_INTENT, or a null action, takes the "my" branch.
        boolean all = intent.getAction() != null && intent.getAction().endsWith("ALL_FORM_REQUESTS_INTENT");
        List<FormRequest> formRequests = gson.fromJson(
                intent.getStringExtra(all ? "ALL_FORM_REQUESTS_JSON" : "MY_FORM_REQUESTS_JSON"),
                new TypeToken<List<FormRequest>>() {
                }.getType());
        // Gson returns null for a missing extra, and replacing that with an empty list means
        // handlers never receive null.
        if (formRequests == null) {
            formRequests = new ArrayList<>();
        }
        // All handlers share one mutable list, so a handler that changes it alters what later
        // handlers see.
        for (FormsHandler handler : mHandlers) {
            if (all) {
                handler.handleAllFormRequests(formRequests);
            } else {
                handler.handleMyFormRequests(formRequests);
            }
        }
    }
}
