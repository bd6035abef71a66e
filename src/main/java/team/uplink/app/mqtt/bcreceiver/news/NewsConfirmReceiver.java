/*
 * Reads the topic and a confirmed flag from the broadcast and hands both to each registered
 * handler.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsConfirmHandler;

/**
 * Consumes the news confirm broadcast (prefix + NEWS_CONFIRM_INTENT). Handlers get the topic and
 * whether the news item is confirmed.
 */
public class NewsConfirmReceiver extends LocalBroadcastReceiver {

    private List<NewsConfirmHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsConfirmHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removing a handler that was never registered changes nothing.
     */
    public void unregisterHandler(final NewsConfirmHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Null when the extra is missing; passed on unchecked.
        String topic = intent.getStringExtra("NEWS_CONFIRM_TOPIC");
        // A missing flag reads as false, so handlers cannot tell an absent extra from an explicit
        // false.
        boolean confirmed = intent.getBooleanExtra("NEWS_CONFIRM_CONFIRMED", false);
        // Dispatch follows registration order.
        for (NewsConfirmHandler handler : mHandlers) {
            handler.handleNewsConfirm(topic, confirmed);
        }
    }
}
