package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Handles the ordered system broadcast of a received message (prefix + MSG_REC) and stops it from
 * reaching lower-priority receivers, such as the notifications. Handlers get the stored message
 * with the id in "MSG_REC_ID"; the broadcast of a message sent to several users carries no such
 * id and, like an id not stored, notifies none.
 */
public class MessageReceiver extends BroadcastReceiver {

    private List<MessageHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MessageHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MessageHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        abortBroadcast();
        String id = intent.getStringExtra("MSG_REC_ID");
        CommMessage message = id != null ? DbChatsManager.getMessage(id) : null;
        if (message != null) {
            for (MessageHandler handler : mHandlers) {
                handler.handleMessage(message);
            }
        }
    }
}
