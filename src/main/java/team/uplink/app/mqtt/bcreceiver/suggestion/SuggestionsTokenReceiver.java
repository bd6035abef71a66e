/*
 * Tells the registered handlers which request a suggestions token was fetched for. onReceive calls
 * consumeBroadcast, maps the SUGGESTIONS_TOKEN_CALLER_TYPE extra to a MessageType and calls each
 * handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Consumes the suggestions token broadcast (prefix + SUGGESTIONS_TOKEN_INTENT). Handlers get the
 * type of the request the token was fetched for.
 */
public class SuggestionsTokenReceiver extends LocalBroadcastReceiver {

    private List<SuggestionsTokenHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final SuggestionsTokenHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final SuggestionsTokenHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // When the extra is missing, -1 is passed on, and MessageType.fromInteger decides which
        // type that gives, if any.
        MessageType type = MessageType.fromInteger(intent.getIntExtra("SUGGESTIONS_TOKEN_CALLER_TYPE", -1));
        // Callbacks must not change mHandlers, because the for-each loop would then throw
        // ConcurrentModificationException.
        for (SuggestionsTokenHandler handler : mHandlers) {
            handler.handleSuggestionsToken(type);
        }
    }
}
