/*
 * Gathers four extras that describe a change in a message's status and passes them in one call to
 * each registered MessageStatusHandler.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;

/**
 * Consumes the message status broadcast (prefix + MSG_STATUS). Handlers get the message's former
 * id, its topic, its id and whether its media is to be shown.
 */
public class MessageStatusReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers are called in the order they were registered, and each one is called once per
     * broadcast.
     */
    private List<MessageStatusHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MessageStatusHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MessageStatusHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Each string extra is read on its own and is null when absent; handlers receive them in
        // the order sender id, topic, message id.
        String senderId = intent.getStringExtra("MSG_STATUS_SENDER_ID");
        String topic = intent.getStringExtra("MSG_STATUS_TOPIC");
        String messageId = intent.getStringExtra("MSG_STATUS_ID");
        // The default is false, so a broadcast without the flag is handled as media that is not to
        // be shown.
        boolean showMedia = intent.getBooleanExtra("MSG_STATUS_SHOW_MEDIA", false);
        for (MessageStatusHandler handler : mHandlers) {
            handler.handleMessageStatusChange(senderId, topic, messageId, showMedia);
        }
    }
}
