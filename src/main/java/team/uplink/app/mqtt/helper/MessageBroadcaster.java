/*
 * Turns response data and app events into Android intents so that other components can react to
 * them without calling this code directly. Each static method builds a fresh Intent and copies its
 * arguments into extras under fixed keys. The action is the prefix returned by MyCompanyManager
 * plus a fixed suffix. Most methods hand the intent to
 * OrderEnabledLocalBroadcastManager.sendOrderedBroadcastSync. A few instead use
 * Context.sendOrderedBroadcast with BROADCAST_PERMISSION, which sends a system-wide ordered
 * broadcast. Receivers must match the action suffix, the key names and the stored extra types
 * exactly, because nothing here checks what is sent.
 */
package team.uplink.app.mqtt.helper;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;

/**
 * Every method is static and shares nothing but BROADCAST_PERMISSION and the prefix read from
 * MyCompanyManager. Calls can therefore come in any order, and each call builds and sends its own
 * Intent.
 */
public class MessageBroadcaster
{
    /**
     * Passed as the receiverPermission argument of Context.sendOrderedBroadcast, so Android
     * delivers those system-wide broadcasts only to receivers that have been granted this
     * permission. The local-manager path below never passes it.
     */
    public static final String BROADCAST_PERMISSION = "team.uplink.app.eurothermen.RECEIVE_BROADCAST";

    /**
     * Sends only the integer-like value of the MessageType under MINION_TYPE. A null messageType
     * throws NullPointerException at getValue() before any intent is sent.
     */
    public static void broadcastMinionResponse(MessageType messageType)
    {
        Intent intent = new Intent();
        // The prefix is fetched on every call, not cached. The action therefore reflects whatever
        // MyCompanyManager returns at send time, and a receiver registered under a different
        // prefix string will not match.
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        intent.putExtra("MINION_TYPE", messageType.getValue());
        // Most methods in this class dispatch this way, through the
        // OrderEnabledLocalBroadcastManager bound to the application Context. No permission is
        // attached on this path.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Carries both the status code value and the message type value, so a single ERROR_INTENT
     * receiver can tell which kind of message failed and with what code. Both arguments are
     * dereferenced, so neither may be null.
     */
    public static void broadcastError(StatusCode statusCode, MessageType messageType)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intent.putExtra("ERROR_ERROR", statusCode.getValue());
        intent.putExtra("ERROR_TYPE", messageType.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * The list is stored with putStringArrayListExtra, so receivers must read it back with
     * getStringArrayListExtra. A null list is stored as a null extra rather than being skipped.
     */
    public static void broadcastUsers(ArrayList<String> users)
    {
        Intent getUsersIntent = new Intent();
        getUsersIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        getUsersIntent.putStringArrayListExtra("GET_USERS_USERS", users);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(getUsersIntent);
    }

    /**
     * Flattens the response into separate primitive and string extras instead of sending the
     * object itself. A null userProfileResponse throws NullPointerException at the first getter,
     * before the intent is sent.
     */
    public static void broadcastUserProfile(UserProfileResponse userProfileResponse)
    {
        Intent getProfileIntent = new Intent();
        getProfileIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");

        // The display name is stored under PROFILE_USERNAME, not under a DISPLAY key. Receivers
        // must use this exact key.
        getProfileIntent.putExtra("PROFILE_ID", userProfileResponse.getUserId());
        getProfileIntent.putExtra("PROFILE_USERNAME", userProfileResponse.getDisplayName());

        // Gender is left out entirely when null, because calling getValue() on null would throw.
        // Receivers must therefore supply their own default when PROFILE_GENDER is absent.
        if(userProfileResponse.getGender() != null)
            getProfileIntent.putExtra("PROFILE_GENDER", userProfileResponse.getGender().getValue());

        getProfileIntent.putExtra("PROFILE_DOB", userProfileResponse.getDateOfBirth());
        getProfileIntent.putExtra("PROFILE_POSITION", userProfileResponse.getPosition());
        getProfileIntent.putExtra("PROFILE_DEPARTMENT", userProfileResponse.getDepartmentId());
        getProfileIntent.putExtra("PROFILE_SITE", userProfileResponse.getSite());
        // Tags and last-active use the PUBLIC_PROFILE_ prefix, while the neighbouring fields use
        // PROFILE_. A receiver must read these two keys exactly as written here.
        getProfileIntent.putStringArrayListExtra("PUBLIC_PROFILE_TAGS", userProfileResponse.getTagIds());
        getProfileIntent.putExtra("PUBLIC_PROFILE_LAST_ACTIVE", userProfileResponse.getLastActive());
        getProfileIntent.putExtra("PROFILE_PHONE", userProfileResponse.getPhoneNumber());
        getProfileIntent.putExtra("PROFILE_MAIL", userProfileResponse.getMailAddress());

        // Custom fields are added only when the collection exists and holds at least one entry,
        // and then only as its toString() text. For example, an empty collection yields no
        // CUSTOM_FIELDS key, and receivers get text rather than structured data.
        if(userProfileResponse.getCustomFields() != null && userProfileResponse.getCustomFields().size() > 0)
            getProfileIntent.putExtra("CUSTOM_FIELDS", userProfileResponse.getCustomFields().toString());

        // A missing state falls back to UserState.AVAILABLE. Unlike PROFILE_GENDER, the STATE
        // extra is therefore always present on this intent.
        if(userProfileResponse.getState() == null)
            getProfileIntent.putExtra("STATE", UserState.AVAILABLE.getValue());
        else
            getProfileIntent.putExtra("STATE", userProfileResponse.getState().getValue());

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(getProfileIntent);
    }

    /**
     * Carries only the new user's id under CREATE_USER_ADMIN_ID. No other profile data travels
     * with this intent.
     */
    public static void broadcastUserCreated(String userId)
    {
        Intent userCreateIntent = new Intent();
        userCreateIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_USER_ADMIN_INTENT");
        userCreateIntent.putExtra("CREATE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(userCreateIntent);
    }

    /**
     * The action suffix is UPDATEUSER_ADMIN_INTENT, without an underscore between UPDATE and USER,
     * while the extra key is UPDATE_USER_ADMIN_ID. Receivers must match both strings exactly as
     * written.
     */
    public static void broadcastUserUpdated(String userId)
    {
        Intent userUpdateIntent = new Intent();
        userUpdateIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        userUpdateIntent.putExtra("UPDATE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(userUpdateIntent);
    }

    /**
     * Same shape as the create and update user broadcasts, with the id stored under
     * DELETE_USER_ADMIN_ID and its own action.
     */
    public static void broadcastUserDeleted(String userId)
    {
        Intent userDeleteIntent = new Intent();
        userDeleteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_USER_ADMIN_INTENT");
        userDeleteIntent.putExtra("DELETE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(userDeleteIntent);
    }

    /**
     * One action covers both outcomes: withoutErrors is stored under PROFILE_IMAGE_SAVED_SUCCESS.
     * userId is stored under the key PROFILE_IMAGE_SAVED_NAME. messageId is a long, so receivers
     * must read it with getLongExtra. A null messageType throws before sending.
     */
    public static void broadcastProfileImgSavedMessage(String userId, long messageId, MessageType messageType, boolean withoutErrors)
    {
        Intent profileImageSaveIntent = new Intent();
        profileImageSaveIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "PROFILE_IMAGE_SAVED_INTENT");
        profileImageSaveIntent.putExtra("PROFILE_IMAGE_SAVED_NAME", userId);
        profileImageSaveIntent.putExtra("PROFILE_IMAGE_SAVED_ID", messageId);
        profileImageSaveIntent.putExtra("PROFILE_IMAGE_SAVED_TYPE", messageType.getValue());
        profileImageSaveIntent.putExtra("PROFILE_IMAGE_SAVED_SUCCESS", withoutErrors);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(profileImageSaveIntent);
    }

    /**
     * Carries only the group topic. Create and update use separate actions, so a receiver
     * registered for one does not see the other.
     */
    public static void broadcastGroupCreated(String topic)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        intent.putExtra("GROUP_CREATE_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Same single-extra shape as broadcastGroupCreated, under GROUP_UPDATE_TOPIC and its own
     * action.
     */
    public static void broadcastGroupUpdated(String topic)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_UPDATE_INTENT");
        intent.putExtra("GROUP_UPDATE_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Unlike create and update, this also carries the group title, under GROUP_DELETE_TITLE,
     * alongside the topic.
     */
    public static void broadcastGroupDeleted(String topic, String title)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_DELETE_INTENT");
        intent.putExtra("GROUP_DELETE_TOPIC", topic);
        intent.putExtra("GROUP_DELETE_TITLE", title);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * The topic list is stored as a string ArrayList under GROUP_GET_TOPICS. A null list is stored
     * as a null extra.
     */
    public static void broadcastGroupsReceived(ArrayList<String> topics)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        intent.putStringArrayListExtra("GROUP_GET_TOPICS", topics);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Same payload shape as broadcastGroupsReceived but under PEER_GROUP_GET_INTENT and
     * PEER_GROUP_GET_TOPICS. The two lists therefore reach different receivers.
     */
    public static void broadcastAdminPeerGroupsReceived(ArrayList<String> topics)
    {
        final Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        intent.putStringArrayListExtra("PEER_GROUP_GET_TOPICS", topics);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * messageId is a String here, while broadcastProfileImgSavedMessage and
     * broadcastMessageForwarded use long ids. Receivers must read GROUP_REMOVED_USER_MSG_ID with
     * getStringExtra. isSelf is stored as a boolean.
     */
    public static void broadcastRemovedUserFromGroup(String topic, boolean isSelf, ArrayList<String> users, String messageId)
    {
        final Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
        intent.putExtra("GROUP_REMOVED_USER_TOPIC", topic);
        intent.putExtra("GROUP_REMOVED_USER_SELF", isSelf);
        intent.putStringArrayListExtra("GROUP_REMOVED_USER_USERS", users);
        intent.putExtra("GROUP_REMOVED_USER_MSG_ID", messageId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * The unread count is stored as an int under CHAT_ALLOCATOR_SIZE. No range check is made, so
     * zero or negative values are forwarded unchanged.
     */
    public static void broadcastChatAllocation(String topic, int notRead)
    {
        Intent chatIntent = new Intent();
        chatIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
        chatIntent.putExtra("CHAT_ALLOCATOR_TOPIC", topic);
        chatIntent.putExtra("CHAT_ALLOCATOR_SIZE", notRead);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(chatIntent);
    }

    /**
     * The JSON is passed through as an opaque string. This class neither parses nor validates it,
     * and the same holds for every other JSON-carrying method below.
     */
    public static void broadcastMessagesAcrossPeer(String json)
    {
        Intent messagesAcrossIntent = new Intent();
        messagesAcrossIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGES_ACROSS_PEER_INTENT");
        messagesAcrossIntent.putExtra("MESSAGES_ACROSS_PEER_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(messagesAcrossIntent);
    }

    /**
     * Carries both the message id and its topic, so a receiver can locate the message within a
     * conversation.
     */
    public static void broadcastMessageDeleted(String messageId, String topic)
    {
        Intent messageDeletedIntent = new Intent();
        messageDeletedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_DELETED_INTENT");
        messageDeletedIntent.putExtra("MESSAGE_DELETED_ID", messageId);
        messageDeletedIntent.putExtra("MESSAGE_DELETED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(messageDeletedIntent);
    }

    /**
     * Mirrors broadcastMessageDeleted with MESSAGE_UPDATED_ keys and its own action.
     */
    public static void broadcastMessageUpdated(String messageId, String topic)
    {
        Intent messageUpdatedIntent = new Intent();
        messageUpdatedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_UPDATED_INTENT");
        messageUpdatedIntent.putExtra("MESSAGE_UPDATED_ID", messageId);
        messageUpdatedIntent.putExtra("MESSAGE_UPDATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(messageUpdatedIntent);
    }

    /**
     * Uses Context.sendOrderedBroadcast with BROADCAST_PERMISSION rather than the local manager.
     * Android delivers the broadcast to permitted receivers one at a time in priority order, and
     * the call returns immediately. The serialized message is stored under MSG_REC_ID.
     */
    public static void broadcastReceivedMessage(String messageSerialized)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        intent.putExtra("MSG_REC_ID", messageSerialized);
        // Logs only the method name, never the serialized message.
        Log.i("MessageBroadcaster", "broadcastReceivedMessage");
        MyApplication.getContext().sendOrderedBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * The toUI flag is stored under the key MSG_STATUS_SHOW_MEDIA. Receivers must look up that
     * name.
     */
    public static void broadcastMessageStatusChanged(String topic, String senderId, String messageId, boolean toUI)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_STATUS");
        intent.putExtra("MSG_STATUS_TOPIC", topic);
        intent.putExtra("MSG_STATUS_SENDER_ID", senderId);
        intent.putExtra("MSG_STATUS_ID", messageId);
        intent.putExtra("MSG_STATUS_SHOW_MEDIA", toUI);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Carries the topic and the id of the typing user. Nothing is rate-limited here, so each call
     * yields one broadcast.
     */
    public static void broadcastTyping(String topic, String userId)
    {
        Intent typingIntent = new Intent();
        typingIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CHAT_TYPING");
        typingIntent.putExtra("CHAT_TYPING_TOPIC", topic);
        typingIntent.putExtra("CHAT_TYPING_USER_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(typingIntent);
    }

    /**
     * The id is a long, so receivers must read MESSAGE_FORWARDED_ID with getLongExtra.
     * getStringExtra would return null.
     */
    public static void broadcastMessageForwarded(long messageId)
    {
        Intent forwardIntent = new Intent();
        forwardIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        forwardIntent.putExtra("MESSAGE_FORWARDED_ID", messageId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(forwardIntent);
    }

    /**
     * totalSeen is forwarded unchanged as an int under NEWS_READ_COUNT.
     */
    public static void broadcastNewsRead(String topic, int totalSeen)
    {
        Intent readUpdate = new Intent();
        readUpdate.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_READ_INTENT");
        readUpdate.putExtra("NEWS_READ_TOPIC", topic);
        readUpdate.putExtra("NEWS_READ_COUNT", totalSeen);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(readUpdate);
    }

    /**
     * totalLiked is the new count; like tells whether this answers the current user's own like or
     * unlike.
     */
    public static void broadcastNewsLike(String topic, int totalLiked, boolean like)
    {
        // The like flag is stored under NEWS_LIKE_SELF and the total under NEWS_LIKE_COUNT.
        Intent likeIntent = new Intent();
        likeIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKE_INTENT");
        likeIntent.putExtra("NEWS_LIKE_TOPIC", topic);
        likeIntent.putExtra("NEWS_LIKE_COUNT", totalLiked);
        likeIntent.putExtra("NEWS_LIKE_SELF", like);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(likeIntent);
    }

    /**
     * The like argument is stored under NEWS_CONFIRM_CONFIRMED. This intent has its own
     * NEWS_CONFIRM_INTENT action, separate from the like broadcast.
     */
    public static void broadcastNewsConfirm(String topic, boolean like)
    {
        Intent likeIntent = new Intent();
        likeIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_CONFIRM_INTENT");
        likeIntent.putExtra("NEWS_CONFIRM_TOPIC", topic);
        likeIntent.putExtra("NEWS_CONFIRM_CONFIRMED", like);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(likeIntent);
    }

    /**
     * Carries no extras, so the action itself is the whole signal.
     */
    public static void broadcastGetNews()
    {
        final Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Sends query results as raw JSON under QUERY_NEWS_JSON.
     */
    public static void broadcastNewsQuery(String json)
    {
        Intent filterIntent = new Intent();
        filterIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "QUERY_NEWS_INTENT");
        filterIntent.putExtra("QUERY_NEWS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(filterIntent);
    }

    /**
     * Sends a single news item as raw JSON under SPECIFIC_NEWS_JSON.
     */
    public static void broadcastSpecificNews(String json)
    {
        Intent specificIntent = new Intent();
        specificIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_NEWS_INTENT");
        specificIntent.putExtra("SPECIFIC_NEWS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(specificIntent);
    }

    /**
     * Goes out system-wide through Context.sendOrderedBroadcast with BROADCAST_PERMISSION, like
     * broadcastReceivedMessage. Only receivers granted that permission get it.
     */
    public static void broadcastNewsPublished(String topic)
    {
        Intent broadcastRecent = new Intent();
        broadcastRecent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT");
        broadcastRecent.putExtra("NEWS_PUBLISHED_TOPIC", topic);
        MyApplication.getContext().sendOrderedBroadcast(broadcastRecent, BROADCAST_PERMISSION);
    }

    /**
     * Carries only the topic, under NEWS_DELETED_TOPIC, on the local path.
     */
    public static void broadcastNewsDeleted(String topic)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_DELETED_INTENT");
        deletedIntent.putExtra("NEWS_DELETED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deletedIntent);
    }

    /**
     * Carries only the topic, under NEWS_UPDATED_TOPIC, on the local path.
     */
    public static void broadcastNewsUpdated(String topic)
    {
        Intent updatedIntent = new Intent();
        updatedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        updatedIntent.putExtra("NEWS_UPDATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(updatedIntent);
    }

    /**
     * The file path is stored under the key NEWS_MEDIA_DOWNLOADED_TOPIC. Receivers get a path from
     * that key, not a topic.
     */
    public static void broadcastNewsMediaDownloaded(String path)
    {
        Intent downloadMediaIntent = new Intent();
        downloadMediaIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_MEDIA_DOWNLOADED_INTENT");
        downloadMediaIntent.putExtra("NEWS_MEDIA_DOWNLOADED_TOPIC", path);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(downloadMediaIntent);
    }

    /**
     * The ids list is stored under NEWS_LIKES_TOPICS as a string ArrayList.
     */
    public static void broadcastNewsLikes(ArrayList<String> ids)
    {
        Intent allLikesIntent = new Intent();
        allLikesIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKES_INTENT");
        allLikesIntent.putStringArrayListExtra("NEWS_LIKES_TOPICS", ids);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(allLikesIntent);
    }

    /**
     * The topic is stored under NEWS_EAVESDROPPER_ID and the count under NEWS_EAVESDROPPER_COUNT.
     */
    public static void broadcastNewsEavesdropper(String topic, int totalSeen)
    {
        Intent eavesdropperIntent = new Intent();
        eavesdropperIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_EAVESDROPPER_INTENT");
        eavesdropperIntent.putExtra("NEWS_EAVESDROPPER_ID", topic);
        eavesdropperIntent.putExtra("NEWS_EAVESDROPPER_COUNT", totalSeen);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(eavesdropperIntent);
    }

    /**
     * Sends raw JSON under MY_OPINIONS_JSON.
     */
    public static void broadcastMyOpinions(String json)
    {
        Intent myOpinionsIntent = new Intent();
        myOpinionsIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_OPINIONS_INTENT");
        myOpinionsIntent.putExtra("MY_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(myOpinionsIntent);
    }

    /**
     * The choice string goes under OPINION_VOTE_JSON. messageId is a long and must be read with
     * getLongExtra.
     */
    public static void broadcastVote(String topic, String choice, long messageId)
    {
        Intent choiceIntent = new Intent();
        choiceIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        choiceIntent.putExtra("OPINION_VOTE_TOPIC", topic);
        choiceIntent.putExtra("OPINION_VOTE_JSON", choice);
        choiceIntent.putExtra("OPINION_VOTE_MESSAGE_ID", messageId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(choiceIntent);
    }

    /**
     * This overload and the next share both the action and the OPINION_ALREADY_VOTED_OPTION key,
     * but store different types. This one stores an int, so a receiver must try the getter that
     * matches the overload used. An Android Bundle returns the getter's default when the stored
     * type differs.
     */
    public static void broadcastAlreadyVoted(String topic, int each)
    {
        Intent alreadyVotedIntent = new Intent();
        alreadyVotedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        alreadyVotedIntent.putExtra("OPINION_ALREADY_VOTED_TOPIC", topic);
        alreadyVotedIntent.putExtra("OPINION_ALREADY_VOTED_OPTION", each);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(alreadyVotedIntent);
    }

    /**
     * Stores an ArrayList of Integer under the same key the int overload uses. Receivers read it
     * with getIntegerArrayListExtra. Calling getIntExtra on this intent yields only the supplied
     * default.
     */
    public static void broadcastAlreadyVoted(String topic, ArrayList<Integer> all)
    {
        Intent alreadyVotedIntent = new Intent();
        alreadyVotedIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        alreadyVotedIntent.putExtra("OPINION_ALREADY_VOTED_TOPIC", topic);
        alreadyVotedIntent.putIntegerArrayListExtra("OPINION_ALREADY_VOTED_OPTION", all);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(alreadyVotedIntent);
    }

    /**
     * Sends raw JSON under GET_OPINIONS_JSON. This action suffix has no _INTENT ending, unlike
     * most others.
     */
    public static void broadcastOpinions(String json)
    {
        Intent opinionsIntent = new Intent();
        opinionsIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        opinionsIntent.putExtra("GET_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(opinionsIntent);
    }

    /**
     * Sends raw JSON under OPINION_RESULTS_JSON.
     */
    public static void broadcastOpinionResults(String json)
    {
        Intent allVotesIntent = new Intent();
        allVotesIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_RESULTS_INTENT");
        allVotesIntent.putExtra("OPINION_RESULTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(allVotesIntent);
    }

    /**
     * Sends raw JSON under SPECIFIC_OPINIONS_JSON.
     */
    public static void broadcastSpecificOpinions(String json)
    {
        Intent specificOpinionsIntent = new Intent();
        specificOpinionsIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_OPINIONS_INTENT");
        specificOpinionsIntent.putExtra("SPECIFIC_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(specificOpinionsIntent);
    }

    /**
     * Sends raw JSON under QUERY_OPINIONS_JSON.
     */
    public static void broadcastQueryOpinions(String json)
    {
        Intent queryFilterIntent = new Intent();
        queryFilterIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "QUERY_OPINIONS_INTENT");
        queryFilterIntent.putExtra("QUERY_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(queryFilterIntent);
    }

    /**
     * System-wide, permission-guarded ordered broadcast. The topic is stored under
     * OPINION_PUBLISHED_ID, not under a TOPIC key.
     */
    public static void broadcastOpinionPublished(String topic)
    {
        Intent broadcastRecent = new Intent();
        broadcastRecent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT");
        broadcastRecent.putExtra("OPINION_PUBLISHED_ID", topic);
        MyApplication.getContext().sendOrderedBroadcast(broadcastRecent, BROADCAST_PERMISSION);
    }

    /**
     * totalVotes is forwarded unchanged as an int under OPINION_EAVESDROPPER_COUNT.
     */
    public static void broadcastOpinionEavesdropper(String topic, int totalVotes)
    {
        Intent opinionEavesdroppers = new Intent();
        opinionEavesdroppers.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_EAVESDROPPER_INTENT");
        opinionEavesdroppers.putExtra("OPINION_EAVESDROPPER_TOPIC", topic);
        opinionEavesdroppers.putExtra("OPINION_EAVESDROPPER_COUNT", totalVotes);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(opinionEavesdroppers);
    }

    /**
     * Pinboard create, update and delete follow the same pattern as the group broadcasts, with
     * PINBOARD_ actions and keys.
     */
    public static void broadcastPinboardCreated(String topic)
    {
        Intent createIntent = new Intent();
        createIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_CREATED_INTENT");
        createIntent.putExtra("PINBOARD_CREATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(createIntent);
    }

    public static void broadcastPinboardUpdated(String topic)
    {
        Intent updateIntent = new Intent();
        updateIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_UPDATED_INTENT");
        updateIntent.putExtra("PINBOARD_UPDATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(updateIntent);
    }

    /**
     * Like broadcastGroupDeleted, the delete carries the title as well as the topic.
     */
    public static void broadcastPinboardDeleted(String topic, String title)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_DELETED_INTENT");
        deleteIntent.putExtra("PINBOARD_DELETED_TOPIC", topic);
        deleteIntent.putExtra("PINBOARD_DELETED_TITLE", title);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deleteIntent);
    }

    /**
     * The topic is stored under ALLOCATE_NOTES_PINBOARD_ID and the notes JSON under
     * ALLOCATE_NOTES_JSON.
     */
    public static void broadcastNotesAllocation(String topic, String json)
    {
        Intent allocateIntent = new Intent();
        allocateIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "ALLOCATE_NOTES_INTENT");
        allocateIntent.putExtra("ALLOCATE_NOTES_PINBOARD_ID", topic);
        allocateIntent.putExtra("ALLOCATE_NOTES_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(allocateIntent);
    }

    /**
     * Sends raw JSON under MY_PINBOARDS_JSON.
     */
    public static void broadcastMyPinboards(String json)
    {
        Intent myPins = new Intent();
        myPins.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        myPins.putExtra("MY_PINBOARDS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(myPins);
    }

    /**
     * Sends raw JSON under GET_SUGGESTIONS_JSON.
     */
    public static void broadcastSuggestions(String json)
    {
        Intent suggestionsIntent = new Intent();
        suggestionsIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT");
        suggestionsIntent.putExtra("GET_SUGGESTIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(suggestionsIntent);
    }

    /**
     * Carries only the created id, under CREATE_SUGGESTIONS_ID.
     */
    public static void broadcastSuggestionCreated(String createdId)
    {
        Intent suggestionIntent = new Intent();
        suggestionIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_SUGGESTIONS_INTENT");
        suggestionIntent.putExtra("CREATE_SUGGESTIONS_ID", createdId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(suggestionIntent);
    }

    /**
     * Sends the value of the given MessageType under SUGGESTIONS_TOKEN_CALLER_TYPE. A null type
     * throws NullPointerException before sending.
     */
    public static void broadcastSuggestionsToken(MessageType type)
    {
        Intent callerIntent = new Intent();
        callerIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT");
        callerIntent.putExtra("SUGGESTIONS_TOKEN_CALLER_TYPE", type.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(callerIntent);
    }

    /**
     * Sends raw JSON under GET_APPLICATIONS_JSON.
     */
    public static void broadcastGetApplications(String json)
    {
        Intent applicationIntent = new Intent();
        applicationIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_APPLICATIONS_INTENT");
        applicationIntent.putExtra("GET_APPLICATIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(applicationIntent);
    }

    /**
     * Create travels the system-wide, permission-guarded route, while application update and
     * delete go through the local manager. The three therefore arrive by different routes. The
     * JSON is stored under CREATE_APPLICATION_TOPIC.
     */
    public static void broadcastApplicationCreated(String jsonData)
    {
        Intent createIntent = new Intent();
        createIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT");
        createIntent.putExtra("CREATE_APPLICATION_TOPIC", jsonData);
        MyApplication.getContext().sendOrderedBroadcast(createIntent, MessageBroadcaster.BROADCAST_PERMISSION);
    }

    /**
     * Carries only the topic, on the local path.
     */
    public static void broadcastApplicationDeleted(String topic)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_APPLICATION_INTENT");
        deleteIntent.putExtra("DELETE_APPLICATION_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deleteIntent);
    }

    /**
     * JSON data is stored under UPDATE_APPLICATION_TOPIC, mirroring the create broadcast's key
     * naming.
     */
    public static void broadcastApplicationUpdated(String jsonData)
    {
        Intent updateIntent = new Intent();
        updateIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        updateIntent.putExtra("UPDATE_APPLICATION_TOPIC", jsonData);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(updateIntent);
    }

    /**
     * Sends raw JSON under GET_DATA_JSON.
     */
    public static void broadcastData(String json)
    {
        Intent getData = new Intent();
        getData.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_DATA_INTENT");
        getData.putExtra("GET_DATA_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(getData);
    }

    /**
     * Sent system-wide with BROADCAST_PERMISSION. It carries id, tag and user id, while the
     * matching delete below goes local and carries only id and tag.
     */
    public static void broadcastDataCreated(String id, String tag, String userId)
    {
        Intent createIntent = new Intent();
        createIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_DATA_INTENT");
        createIntent.putExtra("CREATE_DATA_ID", id);
        createIntent.putExtra("CREATE_DATA_TAG", tag);
        createIntent.putExtra("CREATE_DATA_USER_ID", userId);
        MyApplication.getContext().sendOrderedBroadcast(createIntent, BROADCAST_PERMISSION);
    }

    /**
     * Carries the id and tag of the removed entry, on the local path.
     */
    public static void broadcastDataDeleted(String id, String tag)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_DATA_INTENT");
        deleteIntent.putExtra("DELETE_DATA_ID", id);
        deleteIntent.putExtra("DELETE_DATA_TAG", tag);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deleteIntent);
    }

    /**
     * Sends raw JSON under MY_FORMS_JSON.
     */
    public static void broadcastMyForms(String json)
    {
        Intent myForms = new Intent();
        myForms.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        myForms.putExtra("MY_FORMS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(myForms);
    }

    /**
     * Sends raw JSON under MY_FORM_REQUESTS_JSON.
     */
    public static void broadcastMyFormRequests(String json)
    {
        Intent myForms = new Intent();
        myForms.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_FORM_REQUESTS_INTENT");
        myForms.putExtra("MY_FORM_REQUESTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(myForms);
    }

    /**
     * The JSON argument is stored under the key CREATE_FORM_REQUEST_ID.
     */
    public static void broadcastFormRequestCreated(String json)
    {
        Intent formRequestCreate = new Intent();
        formRequestCreate.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        formRequestCreate.putExtra("CREATE_FORM_REQUEST_ID", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(formRequestCreate);
    }

    /**
     * The new state is sent as its value under UPDATE_FORM_REQUEST_NEW_STATE. A null finalState
     * throws NullPointerException before sending.
     */
    public static void broadcastFormRequestUpdated(String id, FormRequestState finalState)
    {
        Intent formRequestCreate = new Intent();
        formRequestCreate.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        formRequestCreate.putExtra("UPDATE_FORM_REQUEST_ID", id);
        formRequestCreate.putExtra("UPDATE_FORM_REQUEST_NEW_STATE", finalState.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(formRequestCreate);
    }

    /**
     * Carries only the id, under DELETE_FORM_REQUEST_ID.
     */
    public static void broadcastFormRequestDeleted(String id)
    {
        Intent formRequestDelete = new Intent();
        formRequestDelete.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_FORM_REQUEST_INTENT");
        formRequestDelete.putExtra("DELETE_FORM_REQUEST_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(formRequestDelete);
    }

    /**
     * Sends raw JSON under ALL_FORMS_JSON.
     */
    public static void broadcastAllForms(String json)
    {
        Intent allForms = new Intent();
        allForms.setAction(MyCompanyManager.getInstance().getPrefix() + "ALL_FORMS_INTENT");
        allForms.putExtra("ALL_FORMS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(allForms);
    }

    /**
     * Sends raw JSON under ALL_FORM_REQUESTS_JSON.
     */
    public static void broadcastAllFormRequests(String json)
    {
        Intent allFormRequests = new Intent();
        allFormRequests.setAction(MyCompanyManager.getInstance().getPrefix() + "ALL_FORM_REQUESTS_INTENT");
        allFormRequests.putExtra("ALL_FORM_REQUESTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(allFormRequests);
    }

    /**
     * Sends raw JSON under SITES_JSON.
     */
    public static void broadcastSites(String json)
    {
        Intent sitesIntent = new Intent();
        sitesIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "SITES_INTENT");
        sitesIntent.putExtra("SITES_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(sitesIntent);
    }

    /**
     * The action suffix and the key are lowercase, unlike every other name here. Intent action
     * matching is case-sensitive, so receivers must use these exact strings.
     */
    public static void broadcastSnackbarMessage(String text)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        intent.putExtra("fntn_snackbar_msg", text);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Resolves the resource id with the application Context's getString, so the text follows the
     * app's current configuration. An unknown id throws Resources.NotFoundException before any
     * intent is built.
     */
    public static void broadcastSnackbarMessage(int resID)
    {
        broadcastSnackbarMessage(MyApplication.getContext().getString(resID));
    }

    /**
     * The file name is stored under FILE_UPLOAD_PROGRESS_ID. progress is forwarded with no range
     * check, so a call with 150 arrives as 150.
     */
    public static void broadcastFileUploadProgress(String fileName, int progress)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_PROGRESS_INTENT");
        intent.putExtra("FILE_UPLOAD_PROGRESS_ID", fileName);
        intent.putExtra("FILE_UPLOAD_PROGRESS_PROGRESS", progress);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * The transfer id txId is stored under FILE_UPLOADED_ID, next to the topic and the sender id.
     */
    public static void broadcastFileUploaded(String topic, String senderId, String txId)
    {
        Intent fileUploadIntent = new Intent();
        fileUploadIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOADED_INTENT");
        fileUploadIntent.putExtra("FILE_UPLOADED_TOPIC", topic);
        fileUploadIntent.putExtra("FILE_UPLOADED_SENDER_ID", senderId);
        fileUploadIntent.putExtra("FILE_UPLOADED_ID", txId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(fileUploadIntent);
    }

    /**
     * Carries only the topic and sender id. There is no error code, so receivers learn that an
     * upload failed but not why.
     */
    public static void broadcastFileUploadError(String topic, String senderId)
    {
        Intent fileUploadError = new Intent();
        fileUploadError.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_ERROR_INTENT");
        fileUploadError.putExtra("FILE_UPLOAD_ERROR_TOPIC", topic);
        fileUploadError.putExtra("FILE_UPLOAD_ERROR_SENDER_ID", senderId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(fileUploadError);
    }

    /**
     * The argument order is (path, md5), but the keys are reversed: md5 goes under
     * FILE_STORED_TOPIC and path under FILE_STORED_SRC. For example, broadcastFileStored("p", "h")
     * stores FILE_STORED_TOPIC="h" and FILE_STORED_SRC="p".
     */
    public static void broadcastFileStored(String path, String md5)
    {
        Intent storeIntent = new Intent();
        storeIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        storeIntent.putExtra("FILE_STORED_TOPIC", md5);
        storeIntent.putExtra("FILE_STORED_SRC", path);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(storeIntent);
    }

    /**
     * Sends the extras of broadcastFileStored under its own action, FILE_STORED_ERROR_INTENT.
     */
    public static void broadcastFileStoredError(String path, String md5)
    {
        Intent storeIntent = new Intent();
        storeIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        storeIntent.putExtra("FILE_STORED_TOPIC", md5);
        storeIntent.putExtra("FILE_STORED_SRC", path);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(storeIntent);
    }

    /**
     * Carries no extras, so the action alone signals the logout.
     */
    public static void broadcastLoggedOut()
    {
        Intent logoutIntent = new Intent();
        logoutIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "LOGGED_OUT_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(logoutIntent);
    }

    /**
     * Carries only the opinion topic, under OPINION_DELETED_TOPIC.
     */
    public static void broadcastOpinionDeleted(String topic)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_DELETED_INTENT");
        deleteIntent.putExtra("OPINION_DELETED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deleteIntent);
    }

    /**
     * Sent system-wide with BROADCAST_PERMISSION. The created id is stored under
     * CREATE_NOTE_RESPONSE, while note update and delete go through the local manager.
     */
    public static void broadcastNoteCreated(String id)
    {
        Intent createNoteIntent = new Intent();
        createNoteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT");
        createNoteIntent.putExtra("CREATE_NOTE_RESPONSE", id);
        MyApplication.getContext().sendOrderedBroadcast(createNoteIntent, BROADCAST_PERMISSION);
    }

    /**
     * Carries the topic and the note id, under UPDATE_NOTE_TOPIC and UPDATE_NOTE_ID.
     */
    public static void broadcastNoteUpdated(String topic, String id)
    {
        Intent updateNoteIntent = new Intent();
        updateNoteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_NOTE_INTENT");
        updateNoteIntent.putExtra("UPDATE_NOTE_TOPIC", topic);
        updateNoteIntent.putExtra("UPDATE_NOTE_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(updateNoteIntent);
    }

    /**
     * Carries only the note id, under DELETE_NOTE_ID.
     */
    public static void broadcastNoteDeleted(String id)
    {
        Intent deleteNoteIntent = new Intent();
        deleteNoteIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_NOTE_INTENT");
        deleteNoteIntent.putExtra("DELETE_NOTE_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(deleteNoteIntent);
    }

    /**
     * System-wide, permission-guarded ordered broadcast. The topic argument is stored under
     * DEFAULT_NOTIFICATION_TYPE.
     */
    public static void broadcastDefaultNotification(String topic)
    {
        Intent defaultNotificationIntent = new Intent();
        defaultNotificationIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "DEFAULT_NOTIFICATION_INTENT");
        defaultNotificationIntent.putExtra("DEFAULT_NOTIFICATION_TYPE", topic);
        MyApplication.getContext().sendOrderedBroadcast(defaultNotificationIntent, BROADCAST_PERMISSION);
    }

    /**
     * Sends the type value, topic, id and percentage together. A null messageType throws before
     * sending. The percentage is not clamped, so values outside 0 to 100 pass through unchanged.
     */
    public static void broadcastDownloadProgress(MessageType messageType, String topic, String id, int percentage)
    {
        Intent downloadProgressIntent = new Intent();
        downloadProgressIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT");
        downloadProgressIntent.putExtra("FILE_DOWNLOAD_PROGRESS_TYPE", messageType.getValue());
        downloadProgressIntent.putExtra("FILE_DOWNLOAD_PROGRESS_TOPIC", topic);
        downloadProgressIntent.putExtra("FILE_DOWNLOAD_PROGRESS_ID", id);
        downloadProgressIntent.putExtra("FILE_DOWNLOAD_PROGRESS_PROGRESS", percentage);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(downloadProgressIntent);
    }

    /**
     * Uses the same MSG_REC action as broadcastReceivedMessage but different extras. An MSG_REC
     * receiver must check which keys are present: MSG_REC_ID for a received message, or
     * MESSAGES_BROADCAST_TOPIC and MESSAGES_BROADCAST_USERS for this one.
     */
    public static void broadcastMessageBroadcast(String topic, ArrayList<String> users) {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        intent.putExtra("MESSAGES_BROADCAST_TOPIC", topic);
        intent.putStringArrayListExtra("MESSAGES_BROADCAST_USERS", users);
        MyApplication.getContext().sendOrderedBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * The id argument is stored under the key MESSAGE_GET_JSON.
     */
    public static void broadcastCommMessage(String id)
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_GET_INTENT");
        intent.putExtra("MESSAGE_GET_JSON", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    /**
     * Carries no extras, so the ENTER_PIN_INTENT action is the whole signal.
     */
    public static void broadcastEnterPin()
    {
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "ENTER_PIN_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }
}
