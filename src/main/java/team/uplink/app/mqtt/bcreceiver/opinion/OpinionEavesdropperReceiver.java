/*
 * Reads a poll topic and a vote count from the broadcast and forwards both to each registered
 * handler.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.OpinionEavesdropperHandler;

/**
 * Consumes the poll eavesdropper broadcast (prefix + OPINION_EAVESDROPPER_INTENT). Handlers get
 * the topic and the count of votes.
 */
public class OpinionEavesdropperReceiver extends LocalBroadcastReceiver {

    /**
     * Iterated by onReceive, so handlers must not register or unregister during a callback or the
     * loop throws ConcurrentModificationException.
     */
    private List<OpinionEavesdropperHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final OpinionEavesdropperHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final OpinionEavesdropperHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Null if absent; handlers receive it as is.
        String topic = intent.getStringExtra("OPINION_EAVESDROPPER_TOPIC");
        // A missing count reads as 0, the same as a real count of zero.
        int count = intent.getIntExtra("OPINION_EAVESDROPPER_COUNT", 0);
        for (OpinionEavesdropperHandler handler : mHandlers) {
            handler.handleOpinionEavesdropper(topic, count);
        }
    }
}
