/*
 * Passes the file path and the topic of a failed file store to every registered
 * FileStoredErrorHandler, in registration order.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;

/**
 * Consumes the file stored error broadcast (prefix + FILE_STORED_ERROR_INTENT). Handlers get the
 * path and the topic (or id) under the extras MessageBroadcaster.broadcastFileStoredError writes.
 */
public class FileStoredErrorReceiver extends LocalBroadcastReceiver {

    /**
     * A handler must not register or unregister from inside handleFileStoredErrorMessage, because
     * the for-each loop over this ArrayList would then throw ConcurrentModificationException.
     */
    private List<FileStoredErrorHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final FileStoredErrorHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final FileStoredErrorHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // getStringExtra gives null for an absent extra, so handlers must accept a null path or a
        // null topic.
        String src = intent.getStringExtra("FILE_STORED_SRC");
        String topic = intent.getStringExtra("FILE_STORED_TOPIC");
        for (FileStoredErrorHandler handler : mHandlers) {
            handler.handleFileStoredErrorMessage(src, topic);
        }
    }
}
