/*
 * Consumes each message broadcast and hands its text to every registered handler, in registration
 * order; a handler is held only once.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * Consumes a message to show, so only the screen of highest priority shows it.
 */
public class SnackBarMessageReceiver extends LocalBroadcastReceiver {

    private List<SnackBarMessageHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final SnackBarMessageHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final SnackBarMessageHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // getStringExtra gives null when the intent carries no such extra, and handlers then
        // receive null as the text.
        String text = intent.getStringExtra("fntn_snackbar_msg");
        for (SnackBarMessageHandler handler : mHandlers) {
            handler.handleSnackbarMessage(text);
        }
    }
}
