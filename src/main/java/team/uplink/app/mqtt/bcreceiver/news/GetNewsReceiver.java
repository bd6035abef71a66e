/*
 * Acts as a pure signal: on each broadcast it calls handleGetNews on every registered handler,
 * passing no data from the intent.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;

/**
 * Consumes the news page broadcast (prefix + GET_NEWS_INTENT), which has no extras.
 */
public class GetNewsReceiver extends LocalBroadcastReceiver {

    private List<GetNewsHandler> mHandlers = new ArrayList<>();
    /**
     * A handler equal to one already registered is not added again.
     */
    public void registerHandler(final GetNewsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final GetNewsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called before the handlers run, the same order as in the other receivers here.
        consumeBroadcast();
        for (GetNewsHandler handler : mHandlers) {
            handler.handleGetNews();
        }
    }
}
