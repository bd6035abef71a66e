/*
 * Parses a JSON list of forms from the ALL_FORMS_JSON extra and hands the list to every registered
 * FormsHandler through handleAllForms.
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
import team.uplink.app.model.objects.Form;
import team.uplink.app.mqtt.handler.form.FormsHandler;

/**
 * Consumes the forms broadcast (prefix + ALL_FORMS_INTENT). Handlers get the forms of its JSON.
 */
public class AllFormsReceiver extends LocalBroadcastReceiver {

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
        // This uses the shared Gson rather than a new one, so its settings apply when Form objects
        // are built.
        Gson gson = MyMessageManager.getInstance().getGson();
        // Unlike FormRequestsReceiver, a null result is not replaced, so a missing extra gives
        // handlers a null list; malformed JSON throws before any handler runs.
        List<Form> forms = gson.fromJson(intent.getStringExtra("ALL_FORMS_JSON"),
                new TypeToken<List<Form>>() {
                }.getType());
        for (FormsHandler handler : mHandlers) {
            handler.handleAllForms(forms);
        }
    }
}
