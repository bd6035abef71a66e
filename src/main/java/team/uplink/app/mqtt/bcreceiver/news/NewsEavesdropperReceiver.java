/*
 * Reads a topic and a reader count from the broadcast and forwards both unchanged to each
 * registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsEavesdropperHandler;

/**
 * Consumes the news eavesdropper broadcast (prefix + NEWS_EAVESDROPPER_INTENT). Handlers get the
 * topic (sent as "NEWS_EAVESDROPPER_ID") and the count of readers.
 */
public class NewsEavesdropperReceiver extends LocalBroadcastReceiver {

    /**
     * Kept in registration order; changing it while onReceive is looping would throw
     * ConcurrentModificationException.
     */
    private List<NewsEavesdropperHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsEavesdropperHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NewsEavesdropperHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Null if absent; handlers get it as is.
        String topic = intent.getStringExtra("NEWS_EAVESDROPPER_ID");
        // A missing count reads as 0, which handlers cannot tell apart from a real count of zero.
        int count = intent.getIntExtra("NEWS_EAVESDROPPER_COUNT", 0);
        for (NewsEavesdropperHandler handler : mHandlers) {
            handler.handleNewsEavesdropper(topic, count);
        }
    }
}
