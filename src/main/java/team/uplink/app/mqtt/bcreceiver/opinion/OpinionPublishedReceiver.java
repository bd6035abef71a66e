package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.OpinionPublishedHandler;

/**
 * Handles the ordered system broadcast of a published poll (prefix + OPINION_PUBLISHED_INTENT) and
 * stops it from reaching lower-priority receivers. Handlers get the stored poll; a topic not
 * stored notifies none.
 */
public class OpinionPublishedReceiver extends BroadcastReceiver {

    private List<OpinionPublishedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final OpinionPublishedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final OpinionPublishedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        abortBroadcast();
        BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(intent.getStringExtra("OPINION_PUBLISHED_ID"));
        if (opinion != null) {
            for (OpinionPublishedHandler handler : mHandlers) {
                handler.handleOpinionPublished(opinion);
            }
        }
    }
}
