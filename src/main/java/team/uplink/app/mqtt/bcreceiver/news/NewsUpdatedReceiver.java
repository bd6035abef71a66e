/*
 * Receives a news-updated local broadcast, looks up the news for the topic in its extras and
 * passes it to each registered handler. Handlers are kept in a list that holds no duplicates.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;

public class NewsUpdatedReceiver extends LocalBroadcastReceiver {

    private List<NewsUpdatedHandler> mNewsUpdatedHandlers = new ArrayList<>();
    public void registerHandler(final NewsUpdatedHandler handler) {
        if(!mNewsUpdatedHandlers.contains(handler)) {
            mNewsUpdatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NewsUpdatedHandler handler) {
        mNewsUpdatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNewsUpdatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNewsUpdatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String topic = intent.getExtras().getString("NEWS_UPDATED_TOPIC");
        News news = DbManager.getInstance().getNewsWithTopic(topic);
        // Unlike the published receiver, this calls the handlers even when the lookup finds no
        // news, so a null result is passed on to every handler.
        for (NewsUpdatedHandler handler : mNewsUpdatedHandlers) {
            handler.handleNewsUpdated(news);
        }
    }
}
