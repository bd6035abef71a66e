/*
 * Forwards the topic and reader count of a news read broadcast to every registered handler,
 * reading each extra once.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsReadHandler;

/**
 * Consumes the news read broadcast (prefix + NEWS_READ_INTENT). Handlers get the topic and the
 * count of readers.
 */
public class NewsReadReceiver extends LocalBroadcastReceiver {

    /**
     * Free of equal duplicates, in registration order.
     */
    private List<NewsReadHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsReadHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removing an unknown handler changes nothing.
     */
    public void unregisterHandler(final NewsReadHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Null when the extra is missing.
        String topic = intent.getStringExtra("NEWS_READ_TOPIC");
        // An absent count becomes 0; no range check is made before dispatch.
        int count = intent.getIntExtra("NEWS_READ_COUNT", 0);
        for (NewsReadHandler handler : mHandlers) {
            handler.handleNewsRead(topic, count);
        }
    }
}
