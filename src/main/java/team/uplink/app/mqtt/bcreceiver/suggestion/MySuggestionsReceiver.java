/*
 * Delivers the current user's suggestions to the registered handlers. onReceive calls
 * consumeBroadcast, parses the GET_SUGGESTIONS_JSON extra into a List<Suggestion> with the Gson of
 * MyMessageManager, and calls each handler in the order it was registered.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;

/**
 * Consumes the suggestions broadcast (prefix + GET_SUGGESTIONS_INTENT). Handlers get the
 * suggestions of its JSON.
 */
public class MySuggestionsReceiver extends LocalBroadcastReceiver {

    private List<MySuggestionsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MySuggestionsHandler handler) {
        // contains uses equals, so a handler registered twice is still called only once per
        // broadcast.
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MySuggestionsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Gson gson = MyMessageManager.getInstance().getGson();
        // Without the extra Gson returns null, and every handler is still called with that null.
        List<Suggestion> suggestions = gson.fromJson(intent.getStringExtra("GET_SUGGESTIONS_JSON"),
                new TypeToken<List<Suggestion>>() {
                }.getType());
        for (MySuggestionsHandler handler : mHandlers) {
            handler.handleMySuggestions(suggestions);
        }
    }
}
