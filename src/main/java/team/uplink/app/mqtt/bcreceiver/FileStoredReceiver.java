package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredHandler;

/**
 * Consumes the file stored broadcast (prefix + FILE_STORED_INTENT). Handlers get the path of the
 * file and the topic (or id) it was stored for.
 */
public class FileStoredReceiver extends LocalBroadcastReceiver {

    private List<FileStoredHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final FileStoredHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final FileStoredHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String src = intent.getStringExtra("FILE_STORED_SRC");
        String topic = intent.getStringExtra("FILE_STORED_TOPIC");
        for (FileStoredHandler handler : mHandlers) {
            handler.handleFileStoredMessage(src, topic);
        }
    }
}
