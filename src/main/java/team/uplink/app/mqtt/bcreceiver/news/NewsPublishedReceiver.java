/*
 * Receives a news-published broadcast, loads the news for the topic in its extras from the
 * database and passes it to every registered handler. Nothing is dispatched when no news matches
 * the topic.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsPublishedHandler;

public class NewsPublishedReceiver extends BroadcastReceiver {

    private List<NewsPublishedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NewsPublishedHandler handler) {
        // Handlers that are equal to one already in the list are ignored, so each handler is
        // called once per broadcast.
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NewsPublishedHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops an ordered broadcast from reaching receivers of lower priority.
        abortBroadcast();
        String topic = intent.getExtras().getString("NEWS_PUBLISHED_TOPIC");
        News newsItem = DbManager.getInstance().getNewsWithTopic(topic);
        if(newsItem != null) {
            for (NewsPublishedHandler handler : mHandlers) {
                handler.handleNewsPublished(newsItem);
            }
        }
    }
}
