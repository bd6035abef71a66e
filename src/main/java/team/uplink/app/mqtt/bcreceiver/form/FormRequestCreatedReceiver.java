/*
 * Passes the id of a newly created form request to each registered FormsHandler, calling only its
 * handleFormRequestCreated method.
 */
package team.uplink.app.mqtt.bcreceiver.form;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.form.FormsHandler;

/**
 * Consumes the form request created broadcast (prefix + CREATE_FORM_REQUEST_INTENT). Handlers get
 * what it carries under "CREATE_FORM_REQUEST_ID".
 */
public class FormRequestCreatedReceiver extends LocalBroadcastReceiver {

    /**
     * This list is separate from those of the other form receivers, so a FormsHandler must be
     * registered with each receiver whose broadcasts it wants.
     */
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
        // The id is null when the extra is absent.
        String formRequestId = intent.getStringExtra("CREATE_FORM_REQUEST_ID");
        for (FormsHandler handler : mHandlers) {
            handler.handleFormRequestCreated(formRequestId);
        }
    }
}
