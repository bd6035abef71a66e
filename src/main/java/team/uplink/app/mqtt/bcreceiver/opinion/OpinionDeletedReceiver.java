/*
 * Relays the deleted poll's topic from the broadcast to each registered handler without any
 * lookup.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.OpinionDeletedHandler;

/**
 * Consumes the poll deleted broadcast (prefix + OPINION_DELETED_INTENT). Handlers get the topic.
 */
public class OpinionDeletedReceiver extends LocalBroadcastReceiver {

    private List<OpinionDeletedHandler> mHandlers = new ArrayList<>();
    /**
     * Adds a handler once; a second registerHandler with an equal handler is ignored, so it is not
     * called twice.
     */
    public void registerHandler(final OpinionDeletedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Unregistering an unknown handler is a no-op.
     */
    public void unregisterHandler(final OpinionDeletedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing extra gives null, forwarded unchecked.
        String topic = intent.getStringExtra("OPINION_DELETED_TOPIC");
        // Calls run in registration order.
        for (OpinionDeletedHandler handler : mHandlers) {
            handler.handleOpinionDeleted(topic);
        }
    }
}
