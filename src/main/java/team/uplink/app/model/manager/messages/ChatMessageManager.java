/*
 * Moves chat messages between the MQTT layer and the local chat database in both directions.
 * Outgoing calls serialize a message object and publish it to a fixed request topic. Request
 * methods take a fresh MQTT message id from DbManager and return it, so a caller can match the
 * answer that arrives later. Incoming handlers parse a JSON envelope whose "m" field holds the
 * payload, check its status and copy the wrapper metadata (timestamp, client, user, name, topic,
 * id) onto the inner message. They then store the message through DbChatsManager, adjust the
 * per-group notification counters and broadcast an event. When the sender's own message comes back
 * with a server id, it replaces the local copy stored under its sender id. Ids deleted before
 * their message arrives are remembered, so the late message is stored as a "message deleted"
 * placeholder.
 */
package team.uplink.app.model.manager.messages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorResponse;
import team.uplink.app.mqtt.objects.messages.chat.CommMessageBroadcastResponse;
import team.uplink.app.mqtt.objects.messages.chat.DeleteMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.GetMessage;
import team.uplink.app.mqtt.objects.messages.chat.GetMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessageDeleted;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerMessage;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessagesDeleted;
import team.uplink.app.mqtt.objects.messages.chat.TypingMessage;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageMark;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageText;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Manager which handles sending and receiving chat messages.
 */
public class ChatMessageManager {

    /**
     * Records a MessageToken keyed by the message id with token id -1 and status SIGNED before
     * publishing, so the token already exists when delivery callbacks run. deliveryComplete only
     * advances a token that is still SIGNED, and onOwnMessageReceived deletes it by this same
     * message id once the server echo arrives.
     */
    public static void sendCommMessage(IMqttClient mqttClient, CommMessage commMessage) {
        // The payload bytes are built here only for logging and are built again for the publish
        // call. new String(bytes) decodes them with the platform default charset.
        Log.i("mqttMessage send", "topic: "+commMessage.getTopic()+", message: "+new String(MessagePayloadCreator.getBytesWithExcludes(commMessage)));

        // Send mqtt message through mqtt publisher
        // Make new token for sent message and store it in db
        DbChatsManager.insertMessageToken(new MessageToken(commMessage.getId(), -1, MessageStatus.SIGNED));
        // With no client the publish goes through MqttServiceDelegate using the application
        // context. Otherwise MqttJobPublisher publishes on the given client directly. Both paths
        // pass the message id, which ties the publish back to the token stored above.
        if (mqttClient == null) {
            MqttServiceDelegate.publishCommMessage(MyApplication.getContext(), commMessage.getTopic(), MessagePayloadCreator.getBytesWithExcludes(commMessage), commMessage.getId());
        } else {
            MqttJobPublisher.publishCommMessage(mqttClient, commMessage.getTopic(), MessagePayloadCreator.getBytesWithExcludes(commMessage), commMessage.getId());
        }
    }

    /**
     * Text messages need nothing beyond the generic comm-message path, so this delegates
     * unchanged.
     */
    public static void sendTextMessage(IMqttClient mqttClient, CommMessage commMessage) {
        sendCommMessage(mqttClient, commMessage);
    }

    public static void sendTyping(IMqttClient mqttClient, String groupTopic) {
        //TODO implement sending typing status
    }

    /**
     * Asks for the stored history of one group topic relative to timestamp, with since selecting
     * the kind of request. The answer arrives in handleChatAllocator, which branches on the
     * response's isSince flag and topic to decide deduplication, storage and notifications.
     */
    public static void allocateChatMessages(IMqttClient mqttClient, String groupTopic, long timestamp, boolean since) {
        MyMessageManager.send(mqttClient, "b/m/v1/messages_allocator", MessagePayloadCreator.getBytes(new ChatAllocatorMessage(groupTopic, timestamp, since)), false, 2);
    }

    /**
     * Asks for messages across peer groups for one user up to the given until value. The answer is
     * handled by handleMessagesAcrossPeer.
     */
    public static void allocateMessagesAcross(IMqttClient mqttClient, String userId, long until) {
        MyMessageManager.send(mqttClient, "b/m/v1/messages_across_peer", MessagePayloadCreator.getBytes(new MessagesAcrossPeerMessage(userId, until)), false, 2);
    }

    /**
     * Returns -1 and sends nothing when ConnectionDetector reports no connection, and broadcasts a
     * NO_CONNECTION error for MESSAGE_UPDATED instead. A caller must therefore treat -1 as "not
     * sent". Otherwise it returns the fresh id embedded in the request.
     */
    public static long updateCommMessage(IMqttClient mqttClient, String messageId, String text, boolean done) {
        long mqttMessageId = -1;
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.MESSAGE_UPDATED);
        } else {
            mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            // A null text selects a done-mark update (UpdateCommMessageMark carrying done); any
            // non-null text selects a text edit (UpdateCommMessageText) and ignores done. For
            // example, text "fixed" sends a text update, and text null with done true sends a
            // mark.
            MyMessageManager.send(mqttClient, "t/m/v1/messages_update", text == null ? MessagePayloadCreator.getBytes(new UpdateCommMessageMark(messageId, done, mqttMessageId)) : MessagePayloadCreator.getBytes(new UpdateCommMessageText(messageId, text, mqttMessageId)), false, 2);
        }
        return mqttMessageId;
    }

    /**
     * Unlike updateCommMessage there is no connection check here; the id is always allocated and
     * returned. The null client leaves the choice of transport to MyMessageManager.send. The
     * server's answer is handled by handleMessageDeleted or handleMessagesDeleted.
     */
    public static long deleteMessage(String messageId) {
        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_delete", MessagePayloadCreator.getBytes(new DeleteMessage(messageId, mqttMessageId)), false, 2);
        return mqttMessageId;
    }

    /**
     * topic, src and dest go into ForwardMessageMessage in that order along with the new id. The
     * answer reaches handleForwardMessage, which only broadcasts the response id.
     */
    public static long forwardMessage(String topic, String src, String dest){
        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_forward", MessagePayloadCreator.getBytes(new ForwardMessageMessage(topic, src, dest, mqttMessageId)), false, 2);
        return mqttMessageId;
    }

    /**
     * Requests a single message by id. handleMessageGet broadcasts the rebuilt message as JSON and
     * does not store it.
     */
    public static long getMessage(String id) {
        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_get", MessagePayloadCreator.getBytes(new GetMessage(id, mqttMessageId)), false, 2);
        return mqttMessageId;
    }

    /**
     * Requests history for every locally known group whose type is PEER or TAG, with since false.
     * OPINION, NEWS and APPLICATION groups are skipped explicitly. Any other type matches no case
     * and is skipped as well, because the switch has no default.
     */
    static void allocateAllGroupMessages(IMqttClient mqttClient) {
        for (Group group: DbManager.getInstance().getGroups()) {
            switch (group.getGroupType()) {
                case OPINION:
                case NEWS:
                case APPLICATION:
                    continue;
                case PEER:
                case TAG:
                    // allocate everything up to the year 2100
                    allocateChatMessages(mqttClient, group.getTopic(), 4102358400000000L, false);
            }
        }
    }

    /**
     * Handle chat allocator message.
     *
     * @param messageAllocatorResponse   The message allocator response message
     */
    public static void handleChatAllocator(String messageAllocatorResponse) {
        // The envelope is parsed before the try block, so a malformed string throws to the caller
        // instead of reaching handleError. Only the "m" member is deserialized into the response.
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(messageAllocatorResponse).getAsJsonObject();
        JsonElement allocatorPayload = jsonObject.get("m");
        try {
            final ChatAllocatorResponse chatAllocatorResponse = gson.fromJson(allocatorPayload, ChatAllocatorResponse.class);
            if (chatAllocatorResponse != null) {
                // When the status check fails this method does nothing more itself; any reporting
                // is left to isStatusCodeOk.
                if (MyMessageManager.isStatusCodeOk(chatAllocatorResponse.getStatusCode(), chatAllocatorResponse.getType())) {
                    List<CommMessageWrapper> messageWrappers = chatAllocatorResponse.getWrapperMessages();
                    List<CommMessage> messages = new ArrayList<>();
                    for (int i = 0; i < messageWrappers.size(); i++) {
                        // instanceof is false for null, so this check drops null entries from the
                        // wrapper list.
                        if (messageWrappers.get(i) instanceof CommMessageWrapper) {
                            // A wrapper is kept unless all three hold: the response has no topic,
                            // it answers a since request, and the id is already stored. For
                            // example, with topic null, since true and id "x" already in the
                            // database, "x" is skipped. With a topic present, the same id is kept
                            // and inserted again.
                            if (chatAllocatorResponse.getTopic() != null || !chatAllocatorResponse.isSince() || !DbChatsManager.messageIdExists(messageWrappers.get(i).getId())) {
                                CommMessage message = messageWrappers.get(i).getMessage();
                                // The inner payload message lacks the envelope data, so each kept
                                // message receives the wrapper's timestamp, client id, user id,
                                // display name, topic and id before it is stored.
                                message.setTimestamp(messageWrappers.get(i).getTimestamp());
                                message.setClientId(messageWrappers.get(i).getClientId());
                                message.setUserId(messageWrappers.get(i).getUserId());
                                message.setDisplayName(messageWrappers.get(i).getUsername());
                                message.setTopic(messageWrappers.get(i).getTopic());
                                message.setId(messageWrappers.get(i).getId());
                                messages.add(message);
                            }
                        }
                    }
                    // The topic decides whether the messages belong to a chat, a utility group or
                    // a user feed. When no group type is found, the since branch further down
                    // takes over.
                    GroupType type = GroupsHelper.getGroupType(chatAllocatorResponse.getTopic());
                    if (type != null) {
                        switch (type) {
                            // Chat messages
                            case PEER:
                            case TAG:
                                // Chat messages are stored and announced only when the list is
                                // non-empty and chats are enabled. With chats off, the allocation
                                // is dropped without a broadcast.
                                if (messages.size() > 0 && MyUserManager.getInstance().areChatsEnabled()) {
                                    DbChatsManager.insertMessages(messages);
                                    MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), messages.size());
                                }
                                break;
                            // Utils messages
                            case OPINION:
                            case NEWS:
                            case APPLICATION:
                                // Utility groups are stored regardless of the chats setting. The
                                // allocation is broadcast even with a count of 0, so listeners
                                // learn that the request finished with nothing new.
                                if (messages.size() > 0) {
                                    DbChatsManager.insertMessages(messages);
                                }
                                MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), messages.size());
                                break;
                            // User messages
                            case ONE_ON_ONE:
                            case USER:
                                // The first message in the list becomes the group's latest message
                                // and the group-updated event goes out before the insert. The chat
                                // allocation broadcast comes after the insert, so its listeners
                                // can read the stored rows.
                                if (messages.size() > 0 && MyUserManager.getInstance().areChatsEnabled()) {
                                    GroupsManager.getInstance().setLatestMessage(messages.get(0));
                                    MessageBroadcaster.broadcastGroupUpdated(chatAllocatorResponse.getTopic());
                                    DbChatsManager.insertMessages(messages);
                                    MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), messages.size());
                                }
                                break;
                        }
                    } else if (chatAllocatorResponse.isSince() && MyUserManager.getInstance().areChatsEnabled()) {
                        if (messages.size() > 0) {
                            // Walks the list from the last element to the first, so each message
                            // is set as its group's latest in turn and the first element is set
                            // last. The existence check runs before the insert, so only ids that
                            // were not stored yet increment the group's notification counter and
                            // trigger a received broadcast.
                            for (int i = messages.size() - 1; i >=0; i--) {
                                if (DbChatsManager.getMessage(messages.get(i).getId()) == null) {
                                    NotificationsManager.getInstance().incrementGroupNotification(messages.get(i).getTopic());
                                    MessageBroadcaster.broadcastReceivedMessage(messages.get(i).getId());
                                }
                                DbChatsManager.insertMessage(messages.get(i));
                                GroupsManager.getInstance().setLatestMessage(messages.get(i));
                            }
                        }
                        // The check time is stored in microseconds (milliseconds times 1000). For
                        // example, 1700000000000 ms becomes 1700000000000000. It is stored even
                        // when the list was empty.
                        MyUserManager.getInstance().setLatestMessagesCheckTimestamp(System.currentTimeMillis() * 1000);
                    }
                }
            } else {
                // A payload that deserializes to null, for example a missing "m" field, is
                // reported as UNKNOWN_ERROR for CHAT_ALLOCATOR.
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHAT_ALLOCATOR);
            }
        } catch (Exception e) {
            // Failures inside the try block, such as a bad payload shape or a failing database
            // call, are passed to handleError under CHAT_ALLOCATOR.
            MyMessageManager.handleError(MessageType.CHAT_ALLOCATOR, e);
        }
    }

    /**
     * Handle message across peers message allocator message.
     *
     * @param messagesAcrossPeersAllocatorResponse   The message allocator response message
     */
    public static void handleMessagesAcrossPeer(String messagesAcrossPeersAllocatorResponse) {
        // Same envelope parsing as handleChatAllocator; the parse again runs before the try block.
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(messagesAcrossPeersAllocatorResponse).getAsJsonObject();
        JsonElement allocatorPayload = jsonObject.get("m");
        try {
            MessagesAcrossPeerResponse messagesAcrossPeerResponse = gson.fromJson(allocatorPayload, MessagesAcrossPeerResponse.class);
            if (messagesAcrossPeerResponse != null) {
                if (MyMessageManager.isStatusCodeOk(messagesAcrossPeerResponse.getStatusCode(), messagesAcrossPeerResponse.getType())) {
                    List<CommMessageWrapper> messageWrappers = messagesAcrossPeerResponse.getWrapperMessages();
                    List<CommMessage> messages = new ArrayList<>();
                    // Unlike the chat allocator there is no deduplication: every non-null wrapper
                    // becomes a message with the envelope fields copied onto it.
                    for (int i = 0; i < messageWrappers.size(); i++) {
                        if (messageWrappers.get(i) instanceof CommMessageWrapper) {
                            CommMessage message = messageWrappers.get(i).getMessage();
                            message.setTimestamp(messageWrappers.get(i).getTimestamp());
                            message.setClientId(messageWrappers.get(i).getClientId());
                            message.setUserId(messageWrappers.get(i).getUserId());
                            message.setDisplayName(messageWrappers.get(i).getUsername());
                            message.setTopic(messageWrappers.get(i).getTopic());
                            message.setId(messageWrappers.get(i).getId());
                            messages.add(message);
                        }
                    }
                    // Messages are stored only when peer groups are enabled. The JSON list is
                    // broadcast either way, even when it is empty, so listeners can show results
                    // that were not persisted.
                    if (messages.size() > 0) {
                        if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
                            DbChatsManager.insertMessages(messages);
                        }
                    }
                    MessageBroadcaster.broadcastMessagesAcrossPeer(gson.toJson(messages));
                }
            } else {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGES_ACROSS_PEER);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGES_ACROSS_PEER, e);
        }
    }

    /**
     * Handle forward message message.
     *
     * @param messageForwardResponse   The forward message response message
     */
    public static void handleForwardMessage(String messageForwardResponse) {
        // With chats disabled the response is ignored without parsing. There is no try block, so
        // parse or deserialization errors propagate to the caller.
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(messageForwardResponse).getAsJsonObject();
            JsonElement allocatorPayload = jsonObject.get("m");
            ForwardMessageResponse response = gson.fromJson(allocatorPayload, ForwardMessageResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    // Only the response id is broadcast; no local data changes here.
                    MessageBroadcaster.broadcastMessageForwarded(response.getId());
                }
            }
        }
    }

    /**
     * Handle message broadcast message.
     *
     * @param messageBroadcastResponse   The message broadcast response message
     */
    public static void handleMessageBroadcast(String messageBroadcastResponse) {
        // With chats disabled the broadcast is ignored without parsing.
        if (MyUserManager.getInstance().areChatsEnabled()) {
            try {
                Gson gson = MyMessageManager.getInstance().getGson();
                JsonObject jsonObject = new JsonParser().parse(messageBroadcastResponse).getAsJsonObject();
                JsonElement payload = jsonObject.get("m");
                CommMessageBroadcastResponse response = gson.fromJson(payload, CommMessageBroadcastResponse.class);
                // Only responses with id -1 are processed. Any other id, a null response or a
                // non-OK status all fall through to the UNKNOWN_ERROR broadcast below.
                if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType()) && response.getId() == -1) {

                    // A null inner message means nothing is stored and nothing is broadcast,
                    // although the status was accepted.
                    CommMessage message = response.getMessageWrapper().getMessage();
                    if (message != null) {
                        message.setTimestamp(response.getMessageWrapper().getTimestamp());
                        message.setClientId(response.getMessageWrapper().getClientId());
                        message.setUserId(response.getMessageWrapper().getUserId());
                        message.setDisplayName(response.getMessageWrapper().getUsername());
                        message.setId(response.getMessageWrapper().getId());

                        // A non-empty user id list fans the message out to the peer group of each
                        // listed user, each with its own topic derived from the response topic and
                        // that user id.
                        if (response.getUserIds() != null && response.getUserIds().size() != 0) {

                            for (int i = 0; i < response.getUserIds().size(); i++) {
                                // The wrapper's fields are applied again on each iteration, so
                                // every stored copy carries the same id, timestamp and sender and
                                // differs only in its peer topic.
                                message = response.getMessageWrapper().getMessage();
                                message.setTimestamp(response.getMessageWrapper().getTimestamp());
                                message.setClientId(response.getMessageWrapper().getClientId());
                                message.setUserId(response.getMessageWrapper().getUserId());
                                message.setDisplayName(response.getMessageWrapper().getUsername());
                                message.setId(response.getMessageWrapper().getId());
                                message.setTopic(GroupsHelper.getPeerGroupTopic(response.getTopic(), response.getUserIds().get(i)));
                                // The sender's own copy resets that peer group's counter to 0 and
                                // cancels its notification, keyed by the topic's hashCode. Every
                                // other copy increments the counter.
                                if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                                    NotificationsManager.getInstance().setGroupNotification(message.getTopic(), 0);
                                    // cancel any notifications left
                                    // this notificationId equals the groupId
                                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                                    notificationManagerCompat.cancel(message.getTopic().hashCode());
                                    DbChatsManager.insertMessage(message);
                                } else {
                                    DbChatsManager.insertMessage(message);
                                    NotificationsManager.getInstance().incrementGroupNotification(message.getTopic());
                                }
                            }
                            // One broadcast after the loop carries the base topic and the whole
                            // user id list, not one event per user.
                            MessageBroadcaster.broadcastMessageBroadcast(response.getTopic(), response.getUserIds());
                        } else {
                            // Without user ids the message keeps the response topic and is stored
                            // right away, before the sender checks decide on counters and
                            // broadcasts.
                            message.setTopic(response.getTopic());
                            DbChatsManager.insertMessage(message);
                            if (MyUserManager.getInstance().isMyUserId(message.getUserId())){
                                NotificationsManager.getInstance().setGroupNotification(message.getTopic(), 0);
                                // cancel any notifications left
                                // this notificationId equals the groupId
                                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                                notificationManagerCompat.cancel(message.getTopic().hashCode());

                                // A message from this very client that was not forwarded is stored
                                // without a received broadcast, since its sender already shows it.
                                // A forwarded one, or one sent by the same user from another
                                // client, is broadcast as received. Neither of these changes the
                                // counter beyond the reset above.
                                if (MyUserManager.getInstance().isMyClientId(response.getMessageWrapper().getClientId())) {
                                    if (message.getForwardedFrom() != null) {
                                        // possible it's our own message -> sending message id
                                        DbChatsManager.insertMessage(message);
                                        MessageBroadcaster.broadcastReceivedMessage(message.getId());
                                    } else {
                                        // it's our own message waiting for reception
                                        DbChatsManager.insertMessage(message);
                                    }
                                } else {
                                    DbChatsManager.insertMessage(message);
                                    MessageBroadcaster.broadcastReceivedMessage(message.getId());
                                }
                            } else {
                                // Messages from other users raise the group's unread counter and
                                // are broadcast as received.
                                DbChatsManager.insertMessage(message);
                                NotificationsManager.getInstance().incrementGroupNotification(message.getTopic());
                                MessageBroadcaster.broadcastReceivedMessage(message.getId());
                            }
                        }
                    }
                } else {
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGE_BROADCAST);
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.MESSAGE_BROADCAST, e);
                // The stack trace is printed in addition to handleError's reporting.
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle message updated message.
     *
     * @param updateMessageResponse   The message updated message
     */
    public static void handleMessageUpdated(String updateMessageResponse) {
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(updateMessageResponse).getAsJsonObject();
            JsonElement payload = jsonObject.get("m");
            UpdateCommMessageResponse messageResponse = gson.fromJson(payload, UpdateCommMessageResponse.class);
            if (messageResponse != null) {
                if (MyMessageManager.isStatusCodeOk(messageResponse.getStatusCode(), messageResponse.getType())) {
                    // Only responses with a negative id are applied; other ids are ignored here.
                    if (messageResponse.getId() < 0) {
                        CommMessage message = DbChatsManager.getMessage(messageResponse.getMessageId());
                        if (message != null) {
                            boolean messageUpdated = false;
                            // The sender id comes from the top-level "u" of the same string, which
                            // is parsed a second time. A missing "u" makes getAsString throw,
                            // which lands in the catch block below.
                            String senderId = new JsonParser().parse(updateMessageResponse).getAsJsonObject().get("u").getAsString();
                            if (senderId != null) {
                                // Only senders accepted by isUserAMinion change the message. For
                                // anyone else messageUpdated stays false and nothing is stored or
                                // broadcast.
                                if (MyMessageManager.isUserAMinion(senderId)) {
                                    // Text is replaced only when the update is newer than the
                                    // stored update timestamp, so a late, older edit cannot
                                    // overwrite a newer one. For example, stored 200 and incoming
                                    // 150 keep the text. The done marks are overwritten
                                    // regardless.
                                    if (messageResponse.getText() != null && messageResponse.getTimestamp() > message.getUpdateTimestamp()) {
                                        message.setUpdateTimestamp(messageResponse.getTimestamp());
                                        message.setText(messageResponse.getText());
                                    }
                                    message.setDoneMarks(messageResponse.getDoneMarks());
                                    messageUpdated = true;
                                }
                                if (messageUpdated) {
                                    DbChatsManager.insertMessage(message);
                                    MessageBroadcaster.broadcastMessageUpdated(messageResponse.getMessageId(), message.getTopic());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGE_UPDATED, e);
        }
    }

    /**
     * Handle message deleted message.
     *
     * @param deleteMessageResponse The message deleted message
     */
    public static void handleMessageDeleted(String deleteMessageResponse) {
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(deleteMessageResponse).getAsJsonObject();
            JsonElement payload = jsonObject.get("m");
            MessageDeleted messageDeleted= gson.fromJson(payload, MessageDeleted.class);
            if (messageDeleted != null) {
                if (MyMessageManager.isStatusCodeOk(messageDeleted.getStatusCode(), messageDeleted.getType())) {
                    // The old message must be read before deleteMessage removes it, because its
                    // fields seed the placeholder.
                    CommMessage oldMessage = DbChatsManager.getMessage(messageDeleted.getMessageId());
                    boolean messageDeletedInserted = DbChatsManager.deleteMessage(messageDeleted.getMessageId());
                    // When the message existed and the delete succeeded, an AdminCommMessage with
                    // the same id, sender, topic and timestamp, the localized deleted text and
                    // status DELIVERED takes its place, so the chat keeps a visible entry at that
                    // position.
                    if (oldMessage != null && messageDeletedInserted) {
                        CommMessage newMessage = new AdminCommMessage(oldMessage.getId(), oldMessage.getClientId(), oldMessage.getUserId(), oldMessage.getDisplayName(), oldMessage.getTopic(), oldMessage.getTimestamp(), MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null);
                        DbChatsManager.insertMessage(newMessage);
                        MessageBroadcaster.broadcastMessageDeleted(oldMessage.getId(), oldMessage.getTopic());
                    } else {
                        // Otherwise the id is remembered as deleted. handleTextMessage and
                        // handleMediaMessage check this list and store a placeholder when the
                        // message itself arrives later.
                        DbChatsManager.insertDeletedMessageId(messageDeleted.getMessageId());
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGE_DELETED, e);
        }
    }

    /**
     * Handle messages deleted message.
     *
     * @param deleteMessagesResponse The messages deleted message
     */
    public static void handleMessagesDeleted(String deleteMessagesResponse) {
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(deleteMessagesResponse).getAsJsonObject();
            JsonElement payload = jsonObject.get("m");
            MessagesDeleted messagesDeleted= gson.fromJson(payload, MessagesDeleted.class);
            if (messagesDeleted != null) {
                if (MyMessageManager.isStatusCodeOk(messagesDeleted.getStatusCode(), messagesDeleted.getType())) {
                    // Each id gets the same replace-or-remember treatment as in
                    // handleMessageDeleted. Here the placeholder is built whenever deleteMessage
                    // returns true. Because the try block wraps the whole loop, an exception on
                    // one id ends processing of the remaining ids.
                    for (String id : messagesDeleted.getMessageIds()) {
                        CommMessage oldMessage = DbChatsManager.getMessage(id);
                        boolean messageDeletedInserted = DbChatsManager.deleteMessage(id);
                        if (messageDeletedInserted) {
                            CommMessage newMessage = new AdminCommMessage(oldMessage.getId(), oldMessage.getClientId(), oldMessage.getUserId(), oldMessage.getDisplayName(), oldMessage.getTopic(), oldMessage.getTimestamp(), MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null);
                            DbChatsManager.insertMessage(newMessage);
                            MessageBroadcaster.broadcastMessageDeleted(oldMessage.getId(), oldMessage.getTopic());
                        } else {
                            DbChatsManager.insertDeletedMessageId(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGES_DELETED, e);
        }
    }

    /**
     * Handle message get message.
     *
     * @param messageGetResponse The message get response message
     */
    public static void handleMessageGet(String messageGetResponse) {
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(messageGetResponse).getAsJsonObject();
            JsonElement payload = jsonObject.get("m");
            GetMessageResponse messageGet= gson.fromJson(payload, GetMessageResponse.class);
            if (messageGet != null) {
                if (MyMessageManager.isStatusCodeOk(messageGet.getStatusCode(), messageGet.getType())) {
                    // A response without a wrapper, or with a wrapper lacking a topic, is ignored
                    // silently.
                    if (messageGet.getWapperMsg() != null && messageGet.getWapperMsg().getTopic() != null) {
                        CommMessage message = messageGet.getWapperMsg().getMessage();
                        message.setTimestamp(messageGet.getWapperMsg().getTimestamp());
                        message.setClientId(messageGet.getWapperMsg().getClientId());
                        message.setUserId(messageGet.getWapperMsg().getUserId());
                        message.setDisplayName(messageGet.getWapperMsg().getUsername());
                        message.setTopic(messageGet.getWapperMsg().getTopic());
                        message.setId(messageGet.getWapperMsg().getId());
                        // The rebuilt message is broadcast as JSON only; it is not written to the
                        // database.
                        MessageBroadcaster.broadcastCommMessage(gson.toJson(message));
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGE_GET, e);
        }
    }

    /**
     * Handle text message message.
     *
     * @param communication The communication message
     */
    public static void handleTextMessage(String communication, String topic) {
        // The envelope keeps the metadata at top level (t, c, u, b, i) and the payload under "m".
        // There is no try block, so a missing field throws to the caller.
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(communication).getAsJsonObject();
        long messageTimeStamp = jsonObject.get("t").getAsLong();
        String clientId = jsonObject.get("c").getAsString();
        String userId = jsonObject.get("u").getAsString();
        String username = jsonObject.get("b").getAsString();
        String messageId = jsonObject.get("i").getAsString();

        // The deleted-id list is checked first. A message whose deletion was already seen is
        // stored only as the placeholder, and its payload is never deserialized.
        if (DbChatsManager.isMessageIdDeleted(messageId)) {
            // Means deleted message arrived earlier than message
            CommMessage message = new AdminCommMessage(messageId, clientId, userId,  username, topic, messageTimeStamp, MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null);
            DbChatsManager.insertMessage(message);
        } else if (messageId != null) {
            // If it's a new message
            if (DbChatsManager.getMessage(messageId) == null) {
                TextMessage message = gson.fromJson(jsonObject.get("m"), TextMessage.class);
                // Messages for groups unknown to the local database are accepted even with chats
                // disabled. For known groups the chats setting decides.
                if (DbManager.getInstance().getGroup(topic) == null || MyUserManager.getInstance().areChatsEnabled()) {
                    message.setTimestamp(messageTimeStamp);
                    message.setClientId(clientId);
                    message.setUserId(userId);
                    message.setDisplayName(username);
                    message.setTopic(topic);
                    message.setId(messageId);
                    message.setTopic(topic);
                    message.setStatus(MessageStatus.DELIVERED);
                    // a suggestion's author is "anonymous" in its chat: his own client tells it his
                    if (MyUserManager.getInstance().isMyUserId(message.getUserId()) || MyUserManager.getInstance().isMyClientId(message.getClientId())){
                        NotificationsManager.getInstance().setGroupNotification(topic, 0);
                        // cancel any notifications left
                        // this notificationId equals the groupId
                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                        notificationManagerCompat.cancel(topic.hashCode());
                        // From this client, a forwarded message is stored and broadcast as new. A
                        // message carrying a sender id is the server echo of a local copy stored
                        // under that sender id: the copy is deleted, the message is stored under
                        // the server id, and onOwnMessageReceived moves listeners to the new id.
                        if (MyUserManager.getInstance().isMyClientId(message.getClientId())) {
                            if (message.getForwardedFrom() != null) {
                                // possible it's our own message -> sending message id
                                DbChatsManager.insertMessage(message);
                                MessageBroadcaster.broadcastReceivedMessage(message.getId());
                            } else if (message.getSenderId() != null){
                                // it's our own message waiting for reception -> sending message id
                                DbChatsManager.deleteMessage(message.getSenderId());
                                DbChatsManager.insertMessage(message);
                                onOwnMessageReceived(message.getTopic(), message.getSenderId(), message.getId());
                            }
                        } else {
                            // The same user's message from another client is stored and broadcast,
                            // while the counter stays at the 0 set above.
                            DbChatsManager.insertMessage(message);
                            MessageBroadcaster.broadcastReceivedMessage(messageId);
                        }
                    } else {
                        // Messages from others raise the group's unread counter before the
                        // received broadcast.
                        DbChatsManager.insertMessage(message);
                        NotificationsManager.getInstance().incrementGroupNotification(topic);
                        MessageBroadcaster.broadcastReceivedMessage(messageId);
                    }
                }
            }
        }
    }

    /**
     * Starts the download of a media message marked DOWNLOADING; called once it is stored, as the
     * download reads the message from the database.
     */
    private static void downloadIfMarked(MediaMessage message) {
        // Only DOWNLOADING starts a download; NOT_DOWNLOADED and DOWNLOADED messages are left
        // alone.
        if (message.getDownloadStatus() == MediaDownloadStatus.DOWNLOADING) {
            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
        }
    }

    /**
     * Handle media message message.
     *
     * @param communication The communication message
     */
    public static void handleMediaMessage(String communication, String topic) {
        // The envelope is parsed before the try block, but the field reads are inside it. A
        // missing field therefore reaches handleError under IMAGE, while malformed JSON throws to
        // the caller.
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(communication).getAsJsonObject();
        try {
            long messageTimeStamp = jsonObject.get("t").getAsLong();
            String clientId = jsonObject.get("c").getAsString();
            String userId = jsonObject.get("u").getAsString();
            String username = jsonObject.get("b").getAsString();
            String messageId = jsonObject.get("i").getAsString();

            // As with text, a previously seen deletion turns the late message into a placeholder
            // without deserializing the payload.
            if (DbChatsManager.isMessageIdDeleted(messageId)) {
                // Means deleted message arrived earlier than message
                CommMessage message = new AdminCommMessage(messageId, clientId, userId, username, topic, messageTimeStamp, MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null);
                DbChatsManager.insertMessage(message);
            } else if (messageId != null){
                // If it's a new message
                if (DbChatsManager.getMessage(messageId) == null) {
                    MediaMessage message = gson.fromJson(jsonObject.get("m"), MediaMessage.class);
                    if (DbManager.getInstance().getGroup(topic) == null || MyUserManager.getInstance().areChatsEnabled()) {
                        message.setTimestamp(messageTimeStamp);
                        message.setClientId(clientId);
                        message.setUserId(userId);
                        message.setDisplayName(username);
                        message.setTopic(topic);
                        message.setId(messageId);
                        message.setTopic(topic);
                        message.setStatus(MessageStatus.DELIVERED);

                        // Only the user id decides "own" here; a matching client id alone does
                        // not.
                        if (MyUserManager.getInstance().isMyUserId(message.getUserId())){
                            NotificationsManager.getInstance().setGroupNotification(topic, 0);
                            // cancel any notifications left
                            // this notificationId equals the groupId
                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                            notificationManagerCompat.cancel(topic.hashCode());
                          // A non-forwarded message from this client is the echo of an upload.
                          // Other own messages, including forwarded ones, take the download branch
                          // further down.
                          if (MyUserManager.getInstance().isMyClientId(message.getClientId()) && message.getForwardedFrom() == null) {

                                // it's our own message waiting for reception -> sending message id
                                if (message.getSenderId() != null){
                                    // The local copy under the sender id is cast to MediaMessage;
                                    // a copy of another type throws ClassCastException and ends in
                                    // handleError. If its file still exists it is copied to the
                                    // storage path of the new message, unless it already lies
                                    // there, and the message counts as DOWNLOADED. Otherwise it is
                                    // NOT_DOWNLOADED and can be fetched later.
                                    MediaMessage oldMessage = (MediaMessage) DbChatsManager.getMessage(message.getSenderId());
                                    if (oldMessage != null && MediaUtils.fileExists(oldMessage.getMediaSrc())) {

                                        if (!oldMessage.getMediaSrc().equals(MediaUtils.Storage.getMediaMessageStoragePath(message, false))) {
                                            DataUtils.copyFile(oldMessage.getMediaSrc(), MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                                        }
                                        message.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                    } else {
                                        message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                                    }

                                    // The local copy is removed before the message is inserted
                                    // under its server id. broadcastFileUploaded then tells
                                    // listeners both the old and the new id. An echo without a
                                    // sender id is not stored.
                                    DbChatsManager.deleteMessage(message.getSenderId());
                                    DbChatsManager.insertMessage(message);

                                    MessageBroadcaster.broadcastFileUploaded(message.getTopic(), message.getSenderId(), message.getId());
                                }
                            } else {
                              // The media name is taken from the source before any download.
                              message.setMediaName(message.getMediaSrc());


                              // Images download automatically when the image preference is on
                              // (default true). Files recognized as audio download automatically
                              // when the audio preference is on (default true). Every other media
                              // stays NOT_DOWNLOADED.
                              if ((message.getMediaType() == MediaType.IMAGE && PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)) ||
                                ((message.getMediaType() == MediaType.FILE && MediaUtils.isAudioFile(message.getMediaSrc())) && 
                                 PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true))) {

                                // Without write access to external storage the download cannot be
                                // stored, so the message is marked NOT_DOWNLOADED even when the
                                // preference allows downloading.
                                if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                  message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                } else {
                                  message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                                }
                              } else {
                                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                              }
                              // The insert must come before downloadIfMarked, because the download
                              // reads the message from the database.
                              DbChatsManager.insertMessage(message);
                              downloadIfMarked(message);
                              MessageBroadcaster.broadcastReceivedMessage(messageId);
                            }
                        } else {
                            message.setMediaName(message.getMediaSrc());

                            // For messages from others only images can download automatically;
                            // audio files are not considered on this path.
                            if (message.getMediaType() == MediaType.IMAGE && PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)) {
                              if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                              } else {
                                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                              }
                            } else {
                              message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                            }

                            DbChatsManager.insertMessage(message);
                            downloadIfMarked(message);
                            // The unread counter is raised only on this path, after the download
                            // has been started.
                            NotificationsManager.getInstance().incrementGroupNotification(topic);
                            MessageBroadcaster.broadcastReceivedMessage(messageId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.IMAGE, e);
        }
    }

    /**
     * Handle typing message.
     *
     * @param communication The communication message
     */
    public static void handleTyping(String communication, String topic) {
        // With chats disabled typing events are ignored. Parsing and deserialization run outside
        // the try block, so their errors propagate to the caller.
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonObject jsonObject = new JsonParser().parse(communication).getAsJsonObject();
            JsonElement payload = jsonObject.get("m");
            TypingMessage message = gson.fromJson(payload, TypingMessage.class);
            if (message != null) {
                // The user's own typing events are not broadcast.
                if (!MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                    try {
                        MessageBroadcaster.broadcastTyping(topic, message.getUserId());
                    } catch (Exception e) {
                        MyMessageManager.handleError(MessageType.TYPING, e);
                    }
                }
            }
        }
    }

    /**
     * Removes the send token stored under the local id, since the message now lives under the
     * server id. It then broadcasts the status change from the old id to the new id with the flag
     * false.
     */
    private static void onOwnMessageReceived(String senderGroupId, String oldMessageId, String newMessageId) {
        // Delete due message tokens
        if (DbChatsManager.getMessageTokenWithMessageId(oldMessageId) != null) {
            DbChatsManager.deleteMessageTokenWithMessageId(oldMessageId);
        }

        MessageBroadcaster.broadcastMessageStatusChanged(senderGroupId, oldMessageId, newMessageId, false);
    }

    /**
     * Replays a stored history entry. Unlike handleTextMessage, the id is read and checked before
     * the other fields, and a previously deleted id is skipped entirely instead of being turned
     * into a placeholder.
     */
    public static void handlePersistenceTextMessage(String persistenceHistoryMessage, String groupId) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(persistenceHistoryMessage).getAsJsonObject();
        String messageId = jsonObject.get("i").getAsString();

        if (messageId != null) {
            if (DbChatsManager.getMessage(messageId) == null) {
                String clientId = jsonObject.get("c").getAsString();
                if (!DbChatsManager.isMessageIdDeleted(messageId)) {

                    if (DbManager.getInstance().getGroup(groupId) == null || MyUserManager.getInstance().areChatsEnabled()) {
                        long messageTimeStamp = jsonObject.get("t").getAsLong();
                        String userId = jsonObject.get("u").getAsString();
                        // The display name is looked up in the local user table. An unknown user
                        // falls back to the raw user id, and a null user id leaves an empty name.
                        String displayName = "";
                        if (userId != null) {
                            User user = DbManager.getInstance().getUser(userId);
                            if (user == null) {
                                displayName = userId;
                            } else {
                                displayName = user.getName();
                            }
                        }
                        TextMessage message = gson.fromJson(jsonObject.get("m"), TextMessage.class);
                        message.setTimestamp(messageTimeStamp);
                        message.setClientId(clientId);
                        message.setUserId(userId);
                        message.setDisplayName(displayName);
                        message.setTopic(groupId);
                        message.setId(messageId);
                        message.setTopic(groupId);
                        message.setStatus(MessageStatus.DELIVERED);

                        if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                            NotificationsManager.getInstance().setGroupNotification(groupId, 0);
                            // cancel any notifications left
                            // this notificationId equals the groupId
                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                            notificationManagerCompat.cancel(groupId.hashCode());

                            // From this client, the message replaces the local copy only when the
                            // sender id points at a message that is still stored; otherwise
                            // nothing is written. This keeps a replayed echo from duplicating a
                            // message that was already replaced.
                            if (MyUserManager.getInstance().isMyClientId(message.getClientId())) {
                                if (message.getSenderId() != null && DbChatsManager.getMessage(message.getSenderId()) != null) {
                                    DbChatsManager.deleteMessage(message.getSenderId());
                                    DbChatsManager.insertMessage(message);
                                    onOwnMessageReceived(groupId, message.getSenderId(), message.getId());
                                }
                            } else {
                                DbChatsManager.insertMessage(message);
                                MessageBroadcaster.broadcastReceivedMessage(messageId);
                            }
                        } else {
                            // Messages from other users count as unread, exactly as for live
                            // delivery.
                            DbChatsManager.insertMessage(message);
                            NotificationsManager.getInstance().incrementGroupNotification(groupId);
                            MessageBroadcaster.broadcastReceivedMessage(messageId);
                        }
                    }
                }
            }
        }
    }

    /**
     * History replay for media. Already stored ids and ids marked deleted are both skipped before
     * the payload is deserialized.
     */
    public static void handlePersistenceMediaMessage(String persistenceHistoryMessage, String groupId) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonObject jsonObject = new JsonParser().parse(persistenceHistoryMessage).getAsJsonObject();
        try {
            String messageId = jsonObject.get("i").getAsString();

            if (messageId != null) {
                if (DbChatsManager.getMessage(messageId) == null && !DbChatsManager.isMessageIdDeleted(messageId)) {

                    MediaMessage message = gson.fromJson(jsonObject.get("m"), MediaMessage.class);
                    // The same group and chats rule as for live messages: unknown groups are
                    // always accepted.
                    if (DbManager.getInstance().getGroup(groupId) == null || MyUserManager.getInstance().areChatsEnabled()) {
                        long messageTimeStamp = jsonObject.get("t").getAsLong();
                        String clientId = jsonObject.get("c").getAsString();
                        String userId = jsonObject.get("u").getAsString();
                        String displayName = "";
                        if (userId != null) {
                            User user = DbManager.getInstance().getUser(userId);
                            if (user == null) {
                                displayName = userId;
                            } else {
                                displayName = user.getName();
                            }
                        }
                        message.setTimestamp(messageTimeStamp);
                        message.setClientId(clientId);
                        message.setUserId(userId);
                        message.setDisplayName(displayName);
                        message.setTopic(groupId);
                        message.setId(messageId);
                        message.setTopic(groupId);
                        message.setStatus(MessageStatus.DELIVERED);

                        if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                            NotificationsManager.getInstance().setGroupNotification(groupId, 0);
                            // cancel any notifications left
                            // this notificationId equals the groupId
                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
                            notificationManagerCompat.cancel(groupId.hashCode());

                            if (MyUserManager.getInstance().isMyClientId(message.getClientId())) {
                                // The echo replaces the local copy only when that copy is still
                                // stored. Unlike the live handler, the file's existence is not
                                // checked.
                                if (message.getSenderId() != null && DbChatsManager.getMessage(message.getSenderId()) != null) {
                                    MediaMessage oldMessage = (MediaMessage)DbChatsManager.getMessage(message.getSenderId());
                                    // The file is copied only when it is not already at the
                                    // storage path; the message is marked downloaded either way.
                                    if (oldMessage != null && !oldMessage.getMediaSrc().equals(MediaUtils.Storage.getMediaMessageStoragePath(message, false))) {
                                        DataUtils.copyFile(oldMessage.getMediaSrc(), MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                                    }
                                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);


                                    DbChatsManager.deleteMessage(message.getSenderId());
                                    DbChatsManager.insertMessage(message);
                                    MessageBroadcaster.broadcastFileUploaded(message.getTopic(), message.getSenderId(), message.getId());
                                }
                            } else {
                                // Here the image preference alone decides automatic download,
                                // whatever the media type, and the storage permission still gates
                                // it.
                                message.setMediaName(message.getMediaSrc());

                                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(
                                  MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)) {
                                  if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                  } else {
                                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                                  }
                                } else {
                                  message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                                }


                                // Stored before downloadIfMarked for the same reason as in
                                // handleMediaMessage. The own user's other clients do not raise
                                // the counter.
                                DbChatsManager.insertMessage(message);
                                downloadIfMarked(message);
                                MessageBroadcaster.broadcastReceivedMessage(messageId);
                            }
                        } else {
                            message.setMediaName(message.getMediaSrc());

                            if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(
                              MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)) {
                              if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                              } else {
                                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                              }
                            } else {
                              message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                            }

                            // History from others raises the group's unread counter after the
                            // download has been started.
                            DbChatsManager.insertMessage(message);
                            downloadIfMarked(message);
                            NotificationsManager.getInstance().incrementGroupNotification(groupId);
                            MessageBroadcaster.broadcastReceivedMessage(messageId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.IMAGE, e);
        }
    }

    /**
     * Called with a Paho delivery token. The stored MessageToken is found by the token's message
     * id, and unknown token ids are ignored.
     */
    public static void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        MessageToken messageToken = DbChatsManager.getMessageTokenWithTokenId(iMqttDeliveryToken.getMessageId());
        if (messageToken != null) {
            CommMessage commMessage = DbChatsManager.getMessage(messageToken.getMessageId());
            // The first delivery of a SIGNED token moves both the token and its message to SEALED
            // and broadcasts a status change whose old and new ids are the same. A token whose
            // message is gone, or that is no longer SIGNED, is deleted instead, so a repeated
            // callback cannot advance it twice.
            if (commMessage != null && messageToken.getStatus() == MessageStatus.SIGNED) {
                messageToken.setStatus(MessageStatus.SEALED);
                DbChatsManager.insertMessageToken(messageToken);
                commMessage.setStatus(MessageStatus.SEALED);
                DbChatsManager.updateMessage(commMessage);
                MessageBroadcaster.broadcastMessageStatusChanged(commMessage.getTopic(), commMessage.getId(), commMessage.getId(), false);
            } else {
                DbChatsManager.deleteMessageTokenWithTokenId(iMqttDeliveryToken.getMessageId());
            }
        }
    }

    /**
     * Media uploads advance by message id without a token: only SIGNED or PENDING become SEALED.
     * Any other status, or a missing message, is ignored, so a repeated call does not broadcast
     * again. The file-uploaded broadcast passes the same id as both old and new.
     */
    public static void mediaDeliveryComplete(String messageId) {
        CommMessage commMessage = DbChatsManager.getMessage(messageId);
        if (commMessage != null && (commMessage.getStatus() == MessageStatus.SIGNED || commMessage.getStatus() == MessageStatus.PENDING)) {
          commMessage.setStatus(MessageStatus.SEALED);
          DbChatsManager.updateMessage(commMessage);
          MessageBroadcaster.broadcastFileUploaded(commMessage.getTopic(), messageId, messageId);
        }
    }
}
