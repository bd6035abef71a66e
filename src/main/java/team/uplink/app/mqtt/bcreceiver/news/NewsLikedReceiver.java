/*
 * Unpacks the topic, like count and the current user's like flag from the broadcast and calls each
 * registered handler with all three.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;

/**
 * Consumes the news like broadcast (prefix + NEWS_LIKE_INTENT). Handlers get the topic, the count
 * of likes and whether the current user likes it.
 */
public class NewsLikedReceiver extends LocalBroadcastReceiver {

    private List<NewsLikedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsLikedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NewsLikedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String topic = intent.getStringExtra("NEWS_LIKE_TOPIC");
        // Count defaults to 0 and the flag to false, so an intent without these extras reports an
        // unliked item with no likes.
        int count = intent.getIntExtra("NEWS_LIKE_COUNT", 0);
        boolean liked = intent.getBooleanExtra("NEWS_LIKE_SELF", false);
        for (NewsLikedHandler handler : mHandlers) {
            // Values are read once, before the loop, so every handler gets the same ones.
            handler.handleNewsLiked(topic, count, liked);
        }
    }
}
