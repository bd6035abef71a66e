/*
 * Passes the deleted news item's topic from the broadcast to every registered handler, with no
 * database step in between.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsDeletedHandler;

/**
 * Consumes the news deleted broadcast (prefix + NEWS_DELETED_INTENT). Handlers get the topic.
 */
public class NewsDeletedReceiver extends LocalBroadcastReceiver {

    private List<NewsDeletedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsDeletedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NewsDeletedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // No check follows, so a missing extra reaches handlers as null.
        String topic = intent.getStringExtra("NEWS_DELETED_TOPIC");
        // Handlers are called in the order they registered; a duplicate registration never leads
        // to a second call.
        for (NewsDeletedHandler handler : mHandlers) {
            handler.handleNewsDeleted(topic);
        }
    }
}
