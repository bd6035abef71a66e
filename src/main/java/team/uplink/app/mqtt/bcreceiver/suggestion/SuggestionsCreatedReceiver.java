/*
 * Hands the id of a newly created suggestion to the registered handlers. onReceive calls
 * consumeBroadcast, reads CREATE_SUGGESTIONS_ID and calls each handler in registration order with
 * it.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;

/**
 * Consumes the suggestion created broadcast (prefix + CREATE_SUGGESTIONS_INTENT). Handlers get the
 * id of the suggestion.
 */
public class SuggestionsCreatedReceiver extends LocalBroadcastReceiver {

    private List<SuggestionCreatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final SuggestionCreatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final SuggestionCreatedHandler handler) {
        // Removing a handler that was never registered does nothing.
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // The id is read once and the same value goes to every handler; it is null when the extra
        // is missing.
        String suggestionId = intent.getStringExtra("CREATE_SUGGESTIONS_ID");
        for (SuggestionCreatedHandler handler : mHandlers) {
            handler.handleSuggestionCreated(suggestionId);
        }
    }
}
