/*
 * Passes a created note from an ordered broadcast to the registered handlers. onReceive aborts the
 * broadcast first, parses the CREATE_NOTE_RESPONSE extra with the Gson of MyMessageManager, and
 * calls each handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.handler.pinboard.NoteCreatedHandler;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;

/**
 * Handles the ordered system broadcast of a created note (prefix + CREATE_NOTE_INTENT) and stops it
 * from reaching lower-priority receivers. Handlers get the response of its JSON.
 */
public class NoteCreatedReceiver extends BroadcastReceiver {

    private List<NoteCreatedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final NoteCreatedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final NoteCreatedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting comes before parsing, so lower-priority receivers are cut off even when the
        // extra cannot be read.
        abortBroadcast();
        CreateNoteResponse response = MyMessageManager.getInstance().getGson().fromJson(
                intent.getStringExtra("CREATE_NOTE_RESPONSE"), CreateNoteResponse.class);
        // A missing extra makes Gson return null, and then no handler is called.
        if (response != null) {
            for (NoteCreatedHandler handler : mHandlers) {
                handler.handleNoteCreated(response);
            }
        }
    }
}
