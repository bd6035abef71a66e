/*
 * Parses the broadcast's JSON array of poll results into OpinionResult objects with
 * MyMessageManager's Gson and passes the list to each registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.mqtt.handler.opinion.OpinionResultsHandler;

/**
 * Consumes the poll results broadcast (prefix + OPINION_RESULTS_INTENT). Handlers get the results
 * of its JSON.
 */
public class OpinionResultsReceiver extends LocalBroadcastReceiver {

    private List<OpinionResultsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final OpinionResultsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final OpinionResultsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first, ahead of parsing, so it still happens if fromJson throws.
        consumeBroadcast();
        Gson gson = MyMessageManager.getInstance().getGson();
        // The TypeToken subclass carries List<OpinionResult> past erasure, so elements are built
        // as OpinionResult rather than generic maps.
        List<OpinionResult> results = gson.fromJson(intent.getStringExtra("OPINION_RESULTS_JSON"),
                new TypeToken<List<OpinionResult>>() {
                }.getType());
        // A missing extra yields a null list for every handler; JSON that fails to parse throws
        // before the loop starts.
        for (OpinionResultsHandler handler : mHandlers) {
            handler.handleOpinionResults(results);
        }
    }
}
