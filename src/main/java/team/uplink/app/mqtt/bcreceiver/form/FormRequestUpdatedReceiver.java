/*
 * Reports a changed form request to each registered FormsHandler as its id plus a FormRequestState
 * decoded from an integer extra.
 */
package team.uplink.app.mqtt.bcreceiver.form;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.handler.form.FormsHandler;

/**
 * Consumes the form request updated broadcast (prefix + UPDATE_FORM_REQUEST_INTENT). Handlers get
 * the id of the request and its new state.
 */
public class FormRequestUpdatedReceiver extends LocalBroadcastReceiver {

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
        // This runs before decoding, so it takes effect even if decoding or a handler throws.
        consumeBroadcast();
        String formRequestId = intent.getStringExtra("UPDATE_FORM_REQUEST_ID");
        // An absent state extra reaches fromInteger as -1, so that method decides what a missing
        // state becomes; the id is null when its extra is absent.
        FormRequestState state = FormRequestState.fromInteger(intent.getIntExtra("UPDATE_FORM_REQUEST_NEW_STATE", -1));
        for (FormsHandler handler : mHandlers) {
            handler.handleFormRequestUpdated(formRequestId, state);
        }
    }
}
