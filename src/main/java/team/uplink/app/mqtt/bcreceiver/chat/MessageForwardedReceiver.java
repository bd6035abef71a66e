/*
 * Passes the numeric id of a forwarded message request to each registered MessageForwardedHandler.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;

/**
 * Consumes the message forwarded broadcast (prefix + MESSAGE_FORWARDED). Handlers get the id of
 * the forward request.
 */
public class MessageForwardedReceiver extends LocalBroadcastReceiver {

    private List<MessageForwardedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MessageForwardedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MessageForwardedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is called before the loop, so it runs even when no handler is registered.
        consumeBroadcast();
        // The id is read as a long with a default of -1, so an absent extra, or one stored as an
        // int or a string instead of a long, reaches handlers as -1.
        long id = intent.getLongExtra("MESSAGE_FORWARDED_ID", -1);
        for (MessageForwardedHandler handler : mHandlers) {
            handler.handleMessageForwarded(id);
        }
    }
}
