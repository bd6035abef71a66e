/*
 * Unpacks one download progress update from the broadcast into typed values and reports it to each
 * registered handler; nothing is looked up or stored.
 */
package team.uplink.app.mqtt.bcreceiver.misc;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Consumes the download progress broadcast (prefix + FILE_DOWNLOAD_PROGRESS_INTENT). Handlers get
 * the type, topic and id of the download and its progress in percent.
 */
public class DownloadProgressReceiver extends LocalBroadcastReceiver {

    /**
     * Registration-ordered list; registerHandler keeps equal duplicates out.
     */
    private List<DownloadProgressHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final DownloadProgressHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final DownloadProgressHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // The type arrives as an int and is mapped with MessageType.fromInteger; when the extra is
        // missing, -1 is passed in.
        MessageType type = MessageType.fromInteger(intent.getIntExtra("FILE_DOWNLOAD_PROGRESS_TYPE", -1));
        String topic = intent.getStringExtra("FILE_DOWNLOAD_PROGRESS_TOPIC");
        String id = intent.getStringExtra("FILE_DOWNLOAD_PROGRESS_ID");
        // Passed on as sent, with no clamping; a missing extra reads as 0.
        int progress = intent.getIntExtra("FILE_DOWNLOAD_PROGRESS_PROGRESS", 0);
        // The same values go to all handlers in registration order.
        for (DownloadProgressHandler handler : mHandlers) {
            handler.handleDownloadProgress(type, topic, id, progress);
        }
    }
}
