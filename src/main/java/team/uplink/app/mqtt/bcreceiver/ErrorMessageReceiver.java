/*
 * Turns an error broadcast into a call on each registered ErrorMessageHandler, after decoding its
 * two integer extras into a StatusCode and a MessageType.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Consumes an error, so only the receiver of highest priority shows it. Handlers get the status
 * code and the type of the failed message.
 */
public class ErrorMessageReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers are called in registration order, and contains() keeps only one entry for handlers
     * that are equal.
     */
    private List<ErrorMessageHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final ErrorMessageHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final ErrorMessageHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing extra reaches fromInteger as -1, so those two lookups decide what an absent
        // code or type becomes.
        StatusCode statusCode = StatusCode.fromInteger(intent.getIntExtra("ERROR_ERROR", -1));
        MessageType type = MessageType.fromInteger(intent.getIntExtra("ERROR_TYPE", -1));
        for (ErrorMessageHandler handler : mHandlers) {
            handler.handleErrorMessage(statusCode, type);
        }
    }
}
