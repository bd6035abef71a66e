/*
 * Relays a chat allocation, given as the chat topic and a message count, to each registered
 * ChatAllocatorHandler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;

/**
 * Consumes the chat allocation broadcast (prefix + CHAT_ALLOCATOR_INTENT). Handlers get the topic
 * of the chat and the number of messages stored for it.
 */
public class ChatAllocatorReceiver extends LocalBroadcastReceiver {

    private List<ChatAllocatorHandler> mHandlers = new ArrayList<>();
    /**
     * Equal handlers are kept only once, and a handler must not register or unregister during
     * dispatch, because the for-each loop would throw ConcurrentModificationException.
     */
    public void registerHandler(final ChatAllocatorHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final ChatAllocatorHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String topic = intent.getStringExtra("CHAT_ALLOCATOR_TOPIC");
        // A missing count reads as 0, so handlers cannot tell it apart from a chat with no
        // messages; a missing topic arrives as null.
        int amount = intent.getIntExtra("CHAT_ALLOCATOR_SIZE", 0);
        for (ChatAllocatorHandler handler : mHandlers) {
            handler.handleChatAllocatorMessage(topic, amount);
        }
    }
}
