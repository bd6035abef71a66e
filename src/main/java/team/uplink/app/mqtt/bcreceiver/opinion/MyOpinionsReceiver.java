/*
 * Builds a Gson with an adapter for BaseOpinion, parses the broadcast's JSON array of polls with
 * it and hands the list to every registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.MyOpinionsHandler;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;

/**
 * Consumes the polls broadcast its user registers it for (prefix + GET_OPINIONS). Handlers get the
 * polls of its JSON, each read as the Opinion or MultipleChoiceOpinion its poll type calls for.
 */
public class MyOpinionsReceiver extends LocalBroadcastReceiver {

    private List<MyOpinionsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MyOpinionsHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MyOpinionsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A new Gson is built on each broadcast; registering the adapter for BaseOpinion makes
        // Gson route every list element through it.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BaseOpinion.class, new GsonInterfaceAdapter<BaseOpinion>())
                .create();
        // A missing extra makes fromJson return null, which handlers then get; malformed JSON
        // throws before any handler runs.
        List<BaseOpinion> opinions = gson.fromJson(intent.getStringExtra("GET_OPINIONS_JSON"),
                new TypeToken<List<BaseOpinion>>() {
                }.getType());
        // The one parsed list instance is passed to all handlers in registration order.
        for (MyOpinionsHandler handler : mHandlers) {
            handler.handleMyOpinions(opinions);
        }
    }
}
