/*
 * Deserialises a JSON array of News from the broadcast with the Gson from MyMessageManager and
 * gives the resulting list to each registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.SpecificNewsHandler;

/**
 * Consumes the specific news broadcast (prefix + SPECIFIC_NEWS_INTENT). Handlers get the news of
 * its JSON.
 */
public class SpecificNewsReceiver extends LocalBroadcastReceiver {

    private List<SpecificNewsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final SpecificNewsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final SpecificNewsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Gson gson = MyMessageManager.getInstance().getGson();
        // The anonymous TypeToken keeps the List<News> element type, which a plain List.class
        // would lose to erasure, so elements arrive as News.
        List<News> news = gson.fromJson(intent.getStringExtra("SPECIFIC_NEWS_JSON"),
                new TypeToken<List<News>>() {
                }.getType());
        // Handlers receive null when the extra was absent; malformed JSON throws in fromJson, so
        // no handler is reached.
        for (SpecificNewsHandler handler : mHandlers) {
            handler.handleSpecificNews(news);
        }
    }
}
