/*
 * Turns broadcasts raised elsewhere in the app into system notifications for chat messages, news,
 * opinions, pinboard notes, applications and a generic "possible new content" notice. onReceive is
 * the single entry point: in the foreground it clears notifications; otherwise it checks the
 * system permission, the user's preferences and office hours, copies the sound, vibration and
 * light flags into fields, and dispatches on the action string, which is the company prefix
 * followed by a fixed suffix. Each set method loads its object from the local database, builds a
 * NotificationCompat notification on one of the channel ids and posts it under a fixed or
 * per-group id. The news, opinion, note and application branches first remove the generic notice
 * and its pending jobs.
 */
package team.uplink.app.model.bcreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.MarkAsReadReceiver;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.service.NotificationReplyService;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;

/**
 * The three flag fields are written in onReceive before any set method runs, and the set methods,
 * including the image-load callbacks that finish later, read them instead of taking parameters.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Notification ids, some also used as PendingIntent request codes; posting again under the
     * same id replaces the earlier notification. DEFAULT_ID is 10, the same number cancelled in
     * cancelDefaultMessageNotification.
     */
    public static final int MESSAGE_ID = 0;
    public static final int USERS_ID = 1;
    public static final int PINBOARD_ID = 5;
    public static final int NEWS_ID = 2;
    public static final int OPINION_ID = 3;
    public static final int APPLICATION_ID = 4;
    public static final int DEFAULT_ID = 10;

    /**
     * Channel ids passed to NotificationCompat.Builder; each notification kind picks one, and the
     * pinboard note notification also uses the chat channel.
     */
    public static final String CHAT_CHANNEL_ID = "uplink_chat_messages_id";
    public static final String PINBOARDS_CHANNEL_ID = "uplink_pinboards_id";
    public static final String NEWS_CHANNEL_ID = "uplink_news_id";
    public static final String OPINION_CHANNEL_ID = "uplink_opinions_id";
    public static final String APPLICATIONS_CHANNEL_ID = "uplink_applications_id";
    public static final String DEFAULT_CHANNEL_ID = "uplink_default_messages_id";

    /**
     * Copied from preferences on each qualifying broadcast, each defaulting to true when the key
     * is unset, so one broadcast's settings apply to the notification it builds.
     */
    private boolean mSound;
    private boolean mVibrate;
    private boolean mFlashLight;

    /**
     * Returns without posting anything when the app is in the foreground, when notifications are
     * not allowed or when it is outside office time; in the last two cases the generic notice is
     * also removed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // While the app is visible, every notification of the app is cancelled, including chat
        // notifications posted under group hash codes, and the generic notice's scheduled jobs are
        // cancelled too.
        if (MyApplication.isInForeground()) {
            NotificationManagerCompat.from(MyApplication.getContext()).cancelAll();
            cancelDefaultMessageNotification();
        } else {
            Log.i("NotificationReceiver", "onReceive");
            // Extras are read per action below; each branch expects its own key, e.g. "MSG_REC_ID"
            // or "NEWS_PUBLISHED_TOPIC".
            Bundle extras = intent.getExtras();

            // Preferences and the system-level switch are combined before any notification is
            // built.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
            boolean allowNotifications = NotificationManagerCompat.from(MyApplication.getContext()).areNotificationsEnabled();

            // Below Android O the app's own master switch is also honoured; from O on only the
            // system setting counts here, since channels take over that role.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                allowNotifications = allowNotifications && preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_notifications), true);
            }

            // Office time is checked through OfficeTimeHelper; outside it no branch runs and only
            // the generic notice is cleared.
            if (allowNotifications && OfficeTimeHelper.getInstance().currentlyInOfficeTime()) {
                // These three values feed every builder in this class, so they must be set before
                // any set method is called.
                mSound = preferences.getBoolean(MyApplication.getContext().getString(R.string.prefs_sound), true);
                mVibrate = preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_vibrate), true);
                mFlashLight = preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_flash_light), true);

                // Each action is compared against the company prefix plus a suffix, so a broadcast
                // with another prefix matches no branch and is ignored.
                if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "MSG_REC")) {
                    if (preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_notifications_chat_messages), true)) {
                        // When chat notifications are disabled the generic notice is removed
                        // instead; when they are enabled, setMessageNotification removes it only
                        // once it has found a group and an activity for the message.
                        setMessageNotification(extras);
                    } else {
                        cancelDefaultMessageNotification();
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT")) {
                    // The generic notice is replaced by a concrete one if the checks below pass,
                    // otherwise it is simply gone.
                    cancelDefaultMessageNotification();
                    // The topic identifies the stored news item; a topic with no row gives null
                    // and nothing is shown.
                    String topic = extras.getString("NEWS_PUBLISHED_TOPIC");
                    News news = DbManager.getInstance().getNewsWithTopic(topic);

                    // News preference: "all" shows every item, "only important" shows only items
                    // whose push flag is set, and any other value shows none. For example with
                    // "only important", a news item with isPush() false is skipped.
                    if (news != null) {
                        //check if user has news notifications enabled
                        String newsPref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_news), MyApplication.getContext().getString(R.string.only_important));
                        if (newsPref.equals(MyApplication.getContext().getString(R.string.all))
                                || (news.isPush() && newsPref.equals(MyApplication.getContext().getString(R.string.only_important)))) {
                            setNewsNotification(news);
                        }
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT")) {
                    cancelDefaultMessageNotification();
                    // The opinion lookup follows the same pattern as news, with the topic carried
                    // under "OPINION_PUBLISHED_ID".
                    String topic = extras.getString("OPINION_PUBLISHED_ID");
                    BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);

                    if (opinion != null) {
                        String opinionsPref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_opinions), MyApplication.getContext().getString(R.string.only_important));
                        // Same rule as news, using the opinions preference and the opinion's push
                        // flag.
                        if (opinionsPref.equals(MyApplication.getContext().getString(R.string.all))
                                || (opinion.isPush() && opinionsPref.equals(MyApplication.getContext().getString(R.string.only_important)))) {
                            setOpinionNotification(opinion);
                        }
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT")) {
                    cancelDefaultMessageNotification();
                    // The extra holds a JSON string of the create-note response, parsed below
                    // rather than looked up in the database.
                    String response = extras.getString("CREATE_NOTE_RESPONSE");

                    // Adapters are registered for the message base types and StatusCode so Gson
                    // can build the nested fields of CreateNoteResponse; a plain Gson would have
                    // no mapping for those types.
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
                    builder.registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<BaseIdMessage>());
                    builder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
                    builder.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());
                    Gson gson = builder.create();

                    // A null or empty JSON string makes fromJson return null, which skips the
                    // notification.
                    CreateNoteResponse resp = gson.fromJson(response, CreateNoteResponse.class);
                    if (resp != null) {
                        //check if user has pinboard notifications enabled
                        String pref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_pinboards), MyApplication.getContext().getString(R.string.only_important));
                        // Both the "all" and the "only important" values let the note through; the
                        // push flag plays no part for notes.
                        if (pref.equals(MyApplication.getContext().getString(R.string.all))
                                || (pref.equals(MyApplication.getContext().getString(R.string.only_important)))) {
                            setPinboardNotification(resp);
                        }
                    }

                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "DEFAULT_NOTIFICATION_INTENT")) {
                    // The type string is turned into a MessageType, and
                    // setDefaultMessagesNotification decides from it whether to show the generic
                    // notice.
                    setDefaultMessagesNotification(MessageType.fromString(extras.getString("DEFAULT_NOTIFICATION_TYPE")));
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT")) {
                    cancelDefaultMessageNotification();
                    // Applications are read through a static DbApplicationsManager call; the
                    // application preference is a plain on/off switch, defaulting to on.
                    String topic = extras.getString("CREATE_APPLICATION_TOPIC");
                    Application application = DbApplicationsManager.getApplicationWithTopic(topic);

                    // Both a stored application and the enabled preference are needed to post.
                    if (application != null && preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_notifications_applications), true)) {
                        setApplicationNotification(application);
                    }
                }
            } else {
                // Reached when notifications are disabled or it is outside office time.
                cancelDefaultMessageNotification();
            }
        }
    }

    /**
     * Removes the generic notice posted under id 10 by setDefaultMessagesNotification and cancels
     * all jobs tagged "MqttDefaultMessageJob" through the evernote JobManager.
     */
    private void cancelDefaultMessageNotification(){
        // Nothing is cancelled when the notification system service cannot be obtained.
        if (MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE) != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            // The literal 10 equals DEFAULT_ID, the id the generic notice is posted under.
            notificationManager.cancel(10);
            // Jobs with this tag are cancelled together with the notice.
            JobManager.instance().cancelAllForTag("MqttDefaultMessageJob");
        }
    }

    /**
     * Builds a conversation-style notification for the chat group of the received message, with
     * reply and mark-as-read actions. The target activity depends on the group type; the large
     * icon comes from an asynchronous Glide load when an image URL is known, otherwise from a
     * placeholder. All three build paths post under the group's hashCode, so a newer message in
     * the same group replaces the previous notification.
     */
    private void setMessageNotification(Bundle extras){
        Log.i("NotificationReceiver", "setMessageNotification");

        // The extra carries only the message id; the message itself is read from the chat
        // database.
        String id = extras.getString("MSG_REC_ID");
        CommMessage message = DbChatsManager.getMessage(id);

        //don't set notification for me and if message is null
        if(message != null && message.getUserId() != null && !MyUserManager.getInstance().isMyUserId(message.getUserId())) {
            // The message topic is first looked up as a group topic directly.
            Group group = DbManager.getInstance().getGroup(message.getTopic());
            Intent resultIntent = null;

            // Each of the four group types maps to its own messaging activity; a type without a
            // case leaves resultIntent null and no notification is posted.
            if(group != null) {
                switch (group.getGroupType()) {
                    case TAG: {
                        resultIntent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                        break;
                    }
                    case PEER: {
                        resultIntent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                        break;
                    }
                    case USER: {
                        resultIntent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                        break;
                    }
                    case ONE_ON_ONE:
                        resultIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                        break;
                }
            } else {
                // When the topic is not a stored group it is treated as a peer subgroup:
                // getPeerGroupId gives the parent group's topic, and the parent group is loaded
                // from that.
                String groupTopic = DbManager.getInstance().getPeerGroupId(message.getTopic());
                if(groupTopic != null) {
                    group = DbManager.getInstance().getGroup(groupTopic);
                    if(group != null) {
                        // The loaded parent gets the message's own topic and the subgroup owner,
                        // so the intent extra, image lookup and notification id below refer to the
                        // subgroup.
                        group.setTopic(message.getTopic());
                        group.setOwnerId(DbManager.getInstance().getPeerGroupOwner(message.getTopic()));
                        resultIntent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                    }
                }
            }

            // Posting needs both a resolved group and a target activity; otherwise the method ends
            // without touching any notification.
            if(resultIntent != null && group != null) {
                // The generic notice is removed only once a concrete chat notification can be
                // attempted.
                cancelDefaultMessageNotification();

                // For a muted group the generic notice has already been removed, but nothing new
                // is posted.
                if (!group.isMuted()) {
                    // The activity receives the group topic under "topic"; for a peer subgroup
                    // this is the message topic set above.
                    resultIntent.putExtra("topic", group.getTopic());
                    GlideUrl imageUrl = null;
                    ObjectKey imageSignature = null;

                    // Chooses which image to load and a cache signature combining the id and image
                    // timestamp, so Glide reloads when the timestamp changes and reuses the cache
                    // otherwise.
                    switch (group.getGroupType()) {
                        case TAG:
                        case USER: {
                            imageUrl = MediaUtils.getGroupProfileGlideUrl(group.getTopic());
                            // Tag and user groups use the group's own profile image keyed by its
                            // topic.
                            imageSignature = new ObjectKey(group.getTopic() + group.getImageTimestamp());
                            break;
                        }
                        case PEER: {
                            // When the current user owns the peer subgroup, the parent group's
                            // image is shown; otherwise the owner's profile image is shown.
                            if(MyUserManager.getInstance().isMyUserId(group.getOwnerId())){
                                // The subgroup topic ends with a separator and the owner id, so
                                // both are cut off to get the parent topic. For example a
                                // 10-character topic with a 4-character owner id keeps the first
                                // 10 - 4 - 1 = 5 characters.
                                String groupTopic = group.getTopic().substring(0, group.getTopic().length() - group.getOwnerId().length()-1);
                                imageUrl = MediaUtils.getGroupProfileGlideUrl(groupTopic);
                                imageSignature = new ObjectKey(groupTopic + group.getImageTimestamp());
                            }else{
                                // If the owner is not a stored user, imageUrl stays null and the
                                // placeholder path is used.
                                User u = DbManager.getInstance().getUser(group.getOwnerId());
                                if(u != null) {
                                    imageUrl = MediaUtils.getUserProfileGlideUrl(u.getId());
                                    imageSignature = new ObjectKey(u.getId() + u.getImageTimestamp());
                                }
                            }
                            break;
                        }
                        case ONE_ON_ONE: {
                            List<String> members = null;

                            // Fixed members are stored as a JSON array of user ids and parsed into
                            // a List<String> through a TypeToken.
                            if (group.getFixedMembers() != null) {
                                Type type = new TypeToken<List<String>>() {
                                }.getType();
                                members = new Gson().fromJson(group.getFixedMembers(), type);
                            }

                            if (members != null) {
                                //get other members
                                User recipient = null;

                                // The first member that is not the current user is taken as the
                                // conversation partner; the loop stops there.
                                for (String member : members) {
                                    if (!MyUserManager.getInstance().isMyUserId(member)) {
                                        recipient = DbManager.getInstance().getUser(member);
                                        break;
                                    }
                                }

                                // A partner id with no stored user leaves imageUrl null, which
                                // leads to the placeholder path.
                                if (recipient != null) {
                                    imageUrl = MediaUtils.getUserProfileGlideUrl(recipient.getId());
                                    imageSignature = new ObjectKey(recipient.getId() + recipient.getImageTimestamp());
                                }
                            }
                            break;
                        }
                    }

                    //add actions for reply and mark as read
                    if (imageUrl != null) {
                        // Copies into effectively final locals so the anonymous Glide target below
                        // can capture them.
                        Group finalGroup = group;
                        Intent finalResultIntent = resultIntent;

                        // The bitmap is loaded asynchronously and circle-cropped; the notification
                        // is posted from one of the two callbacks, so it appears after the load
                        // finishes or fails.
                        GlideApp.with(MyApplication.getContext())
                                .asBitmap()
                                .load(imageUrl)
                                .apply(RequestOptions.circleCropTransform())
                                .signature(imageSignature)
                                .into(new SimpleTarget<Bitmap>() {
                                    // Success path: the loaded bitmap becomes the large icon;
                                    // otherwise this builds the same notification as the failure
                                    // and no-image paths.
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // MessagingStyle needs a user Person; here only a
                                        // localized "me" name is set, and the group title becomes
                                        // the conversation title.
                                        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.getContext().getString(R.string.me)).build());
                                        messageStyle.setConversationTitle(GroupsHelper.getGroupTitle(finalGroup));

                                        // Loads the group's messages with a fixed large constant
                                        // as the second argument and the group's message count as
                                        // the third.
                                        List<CommMessage> ms = DbChatsManager.getMessages(finalGroup.getTopic(), 4102358400000000L, finalGroup.getMessageCount());

                                        // The list is walked from its last index down to 0, so
                                        // with three messages they are added at indices 2, 1 and
                                        // then 0, and the entry at index 0 is added last.
                                        for (int i = ms.size()-1; i >= 0; i--) {
                                            // Each line uses the message's text representation,
                                            // its timestamp divided by 1000 and its sender's
                                            // display name; e.g. a stored timestamp of 1,500,000
                                            // becomes 1,500.
                                            messageStyle.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, ms.get(i)), ms.get(i).getTimestamp() / 1000, new Person.Builder().setName(ms.get(i).getDisplayName()).build()));
                                        }

                                        // setDefaults(0) turns off the system default sound,
                                        // vibration and lights, so only the effects chosen from
                                        // preferences below apply.
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), CHAT_CHANNEL_ID)
                                                .setSmallIcon(R.drawable.ic_status_bar)
                                                .setLargeIcon(resource)
                                                .setDefaults(0)
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setStyle(messageStyle)
                                                .setAutoCancel(true);

                                        // Sound, light and vibration are each added only when the
                                        // preference flag copied in onReceive is set.
                                        if (mSound) {
                                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        }
                                        // Green light, 500 ms on and 2000 ms off.
                                        if (mFlashLight) {
                                            mBuilder.setLights(Color.GREEN, 500, 2000);
                                        }
                                        // Vibration pattern in milliseconds: wait 0, vibrate 100,
                                        // pause 10, vibrate 50.
                                        if (mVibrate) {
                                            mBuilder.setVibrate(new long[]{0, 100, 10, 50});
                                        }

                                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
                                        stackBuilder.addNextIntent(finalResultIntent);
                                        // Each group's notification has its own request code,
                                        // so a tap opens its own topic; ONE_SHOT lets each intent
                                        // fire once.
                                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                                                finalGroup.hashCode(),
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                                        );
                                        mBuilder.setContentIntent(resultPendingIntent);

                                        // The reply label is shown on the action button, and the
                                        // RemoteInput key "not_reply_msg" is the key under which
                                        // the typed reply text is delivered with the reply intent.
                                        String replyLabel = MyApplication.getContext().getString(R.string.reply);
                                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.getContext().getString(R.string.reply)).build();

                                        // The reply action's intent comes from
                                        // getReplyPendingIntent; on versions before N it is an
                                        // activity intent and can be null for group types that
                                        // method does not map.
                                        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.fab_send, replyLabel, getReplyPendingIntent(finalGroup.getTopic(), finalGroup.getGroupType()))
                                                .addRemoteInput(remoteInput)
                                                .setAllowGeneratedReplies(true)
                                                .build();

                                        mBuilder.addAction(replyAction);

                                        // The mark-as-read broadcast goes to MarkAsReadReceiver
                                        // with the group topic and the same number used as the
                                        // notification id.
                                        Intent intent = new Intent(MyApplication.getContext(), MarkAsReadReceiver.class);
                                        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                                        intent.putExtra("topic", finalGroup.getTopic());
                                        intent.putExtra("id", finalGroup.hashCode());
                                        // Using the group hash as the request code keeps one
                                        // mark-as-read intent per group; FLAG_UPDATE_CURRENT
                                        // refreshes the extras of an existing matching one.
                                        PendingIntent pIntent = PendingIntent.getBroadcast(MyApplication.getContext(), finalGroup.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        mBuilder.addAction(R.drawable.ic_read, MyApplication.getContext().getString(R.string.mark_as_read), pIntent);

                                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                                        // The notification id equals the PendingIntent request
                                        // codes, so all parts of one group's notification share
                                        // that number.
                                        notificationManager.notify(finalGroup.hashCode(), mBuilder.build());
                                    }

                                    // Failure path: the image could not be loaded, so the group
                                    // placeholder drawable is decoded as the large icon and the
                                    // notification is still posted.
                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        // The base class handling runs first, then the
                                        // notification is built as in onResourceReady apart from
                                        // the icon.
                                        super.onLoadFailed(errorDrawable);

                                        // Same conversation style, title and message list as in
                                        // the success path.
                                        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.getContext().getString(R.string.me)).build());
                                        messageStyle.setConversationTitle(GroupsHelper.getGroupTitle(finalGroup));

                                        List<CommMessage> ms = DbChatsManager.getMessages(finalGroup.getTopic(), 4102358400000000L, finalGroup.getMessageCount());

                                        for (int i = ms.size()-1; i >= 0; i--) {
                                            messageStyle.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, ms.get(i)), ms.get(i).getTimestamp() / 1000, new Person.Builder().setName(ms.get(i).getDisplayName()).build()));
                                        }

                                        // Only the large icon differs from the success path.
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), CHAT_CHANNEL_ID)
                                                .setSmallIcon(R.drawable.ic_status_bar)
                                                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.group_image_placeholder))
                                                .setDefaults(0)
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setStyle(messageStyle)
                                                .setAutoCancel(true);

                                        if(mSound) {
                                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        }
                                        if(mFlashLight){
                                            mBuilder.setLights(Color.GREEN, 500, 2000);
                                        }
                                        if(mVibrate){
                                            mBuilder.setVibrate(new long[]{0, 100, 10, 50});
                                        }

                                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
                                        stackBuilder.addNextIntent(finalResultIntent);
                                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                                                finalGroup.hashCode(),
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                                        );
                                        mBuilder.setContentIntent(resultPendingIntent);

                                        String replyLabel = MyApplication.getContext().getString(R.string.reply);
                                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.getContext().getString(R.string.reply)).build();

                                        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.fab_send, replyLabel, getReplyPendingIntent(finalGroup.getTopic(), finalGroup.getGroupType()))
                                                .addRemoteInput(remoteInput)
                                                .setAllowGeneratedReplies(true)
                                                .build();

                                        mBuilder.addAction(replyAction);

                                        Intent intent = new Intent(MyApplication.getContext(), MarkAsReadReceiver.class);
                                        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                                        intent.putExtra("topic", finalGroup.getTopic());
                                        intent.putExtra("id", finalGroup.hashCode());
                                        PendingIntent pIntent = PendingIntent.getBroadcast(MyApplication.getContext(), finalGroup.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        mBuilder.addAction(R.drawable.ic_read, MyApplication.getContext().getString(R.string.mark_as_read), pIntent);

                                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                                        notificationManager.notify(finalGroup.hashCode(), mBuilder.build());
                                    }
                                });
                    } else {
                        // No image URL was found, so the notification is built right away with the
                        // placeholder icon and no Glide load.
                        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.getContext().getString(R.string.me)).build());
                        messageStyle.setConversationTitle(GroupsHelper.getGroupTitle(group));

                        // Same message query as in the callbacks, using the group directly.
                        List<CommMessage> ms = DbChatsManager.getMessages(group.getTopic(), 4102358400000000L, group.getMessageCount());

                        for (int i = ms.size() - 1; i >= 0; i--) {
                            messageStyle.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, ms.get(i)), ms.get(i).getTimestamp() / 1000, new Person.Builder().setName(ms.get(i).getDisplayName()).build()));
                        }

                        // Same builder settings as the other two paths, placeholder icon included.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), CHAT_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_status_bar)
                                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.group_image_placeholder))
                                .setDefaults(0)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setStyle(messageStyle)
                                .setAutoCancel(true);

                        if(mSound) {
                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                        if(mFlashLight){
                            mBuilder.setLights(Color.GREEN, 500, 2000);
                        }
                        if(mVibrate){
                            mBuilder.setVibrate(new long[]{0, 100, 10, 50});
                        }

                        // The stack builder object will contain an artificial back stack for the started Activity.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
                        stackBuilder.addNextIntent(resultIntent);
                        // Request code group.hashCode() ties this content intent to the group;
                        // FLAG_CANCEL_CURRENT drops an existing matching PendingIntent first and
                        // FLAG_ONE_SHOT lets the new one be used once.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(group.hashCode(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder.setContentIntent(resultPendingIntent);

                        String replyLabel = MyApplication.getContext().getString(R.string.reply);
                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.getContext().getString(R.string.reply)).build();

                        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.fab_send, replyLabel, getReplyPendingIntent(group.getTopic(), group.getGroupType()))
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();

                        mBuilder.addAction(replyAction);

                        // Mark-as-read action, built the same way as in the callbacks.
                        Intent intent = new Intent(MyApplication.getContext(), MarkAsReadReceiver.class);
                        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                        intent.putExtra("topic", group.getTopic());
                        intent.putExtra("id", group.hashCode());
                        PendingIntent pIntent = PendingIntent.getBroadcast(MyApplication.getContext(), group.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.addAction(R.drawable.ic_read, MyApplication.getContext().getString(R.string.mark_as_read), pIntent);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                        // Posted under the group hash so later messages of this group replace this
                        // notification.
                        notificationManager.notify(group.hashCode(), mBuilder.build());
                    }
                }
            }
        }
    }

    /**
     * Builds the PendingIntent for the reply action: from Android N it targets
     * NotificationReplyService with the topic and the numeric group type, before N it opens a
     * messaging activity. Returns null before N for group types without a case, such as
     * ONE_ON_ONE.
     */
    private PendingIntent getReplyPendingIntent(String topic, GroupType groupType){
        PendingIntent pendingIntent = null;

        // Inline replies from a notification are used only from N on; older versions open the chat
        // screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(MyApplication.getContext(), NotificationReplyService.class);
            intent.setAction("action_reply");
            intent.putExtra("not_reply_topic", topic);
            // The service receives the group type as its value from getValue(), next to the topic.
            intent.putExtra("not_reply_grouptype", groupType.getValue());

            // The group's own request code keeps each notification's reply on its own topic.
            pendingIntent = PendingIntent.getService(MyApplication.getContext(), topic.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            Intent intent = null;

            // Tag and peer groups both open TagGroupMessagingActivity here, and user groups open
            // UserGroupMessagingActivity.
            switch (groupType) {
                case TAG:
                case PEER: {
                    intent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                    break;
                }
                case USER: {
                    intent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                    break;
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from outside any
            // activity context; the "action_reply" action is set as in the service path.
            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("action_reply");
                intent.putExtra("not_reply_topic", topic);

                // The topic's hash as request code keeps each group's reply PendingIntent apart
                // from the others.
                pendingIntent = PendingIntent.getActivity(MyApplication.getContext(), topic.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // Null when neither branch created an intent.
        return pendingIntent;
    }

    /**
     * Posts a news notification that opens the screen matching the news type, with the topic and
     * NEWS_ID as "calling_activity", and an artificial back stack built from that activity's
     * declared parents.
     */
    private void setNewsNotification(News news){
        Intent intent = null;

        // Text, PDF and link news each have their own activity; any other type leaves the intent
        // null.
        switch (news.getType()) {
            case NEWS_TEXT:
                intent = new Intent(MyApplication.getContext(), NewsActivity.class);
                break;
            case NEWS_PDF:
                intent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                intent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                break;
        }

        // Extras are added only when a target activity was found.
        if (intent != null) {
            intent.putExtra("topic", news.getTopic());
            intent.putExtra("calling_activity", NEWS_ID);
        }

        // The title is the fixed localized "new news" text; the news title is the body and ticker
        // text.
        String title = MyApplication.getContext().getString(R.string.new_news);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), NEWS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(news.getTitle())
                .setTicker(news.getTitle())
                .setAutoCancel(true);

        if(mSound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if(mFlashLight){
            mBuilder.setLights(Color.GREEN, 500, 2000);
        }
        if(mVibrate){
            mBuilder.setVibrate(new long[]{ 0, 100, 10, 50});
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
        // addParentStack adds the parent activities declared for the chosen activity, so Back from
        // the news screen leads through them.
        switch (news.getType()) {
            case NEWS_TEXT:
                stackBuilder.addParentStack(NewsActivity.class);
                break;
            case NEWS_PDF:
                stackBuilder.addParentStack(PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                stackBuilder.addParentStack(WebNewsActivity.class);
                break;
        }
        if (intent != null) {
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
        }


        // Request code 0 is also used by the opinion and pinboard notifications;
        // FLAG_CANCEL_CURRENT drops an existing matching PendingIntent before this one is created.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        // NEWS_ID and PINBOARD_ID differ, so a news notification and a note notification are
        // shown side by side.
        notificationManager.notify(NEWS_ID, mBuilder.build());
    }

    /**
     * Posts a notification for a new opinion that opens BoardMessagingActivity on the opinion
     * topic, flagged as started from a notification.
     */
    private void setOpinionNotification(BaseOpinion opinion){
        // No parent stack is added here, so the task holds only this activity.
        Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
        intent.putExtra("topic", opinion.getTopic());
        intent.putExtra("from_notification", true);
        // The "calling_activity" extra carries NEWS_ID, the same value the news notification
        // sends.
        intent.putExtra("calling_activity", NEWS_ID);

        String title = MyApplication.getContext().getString(R.string.new_opinion);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), OPINION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(opinion.getTitle())
                .setTicker(opinion.getTitle())
                .setAutoCancel(true);

        if(mSound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if(mFlashLight){
            mBuilder.setLights(Color.GREEN, 500, 2000);
        }
        if(mVibrate){
            mBuilder.setVibrate(new long[]{ 0, 100, 10, 50});
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Request code 0 is shared with the news and pinboard content intents; the notification
        // itself uses OPINION_ID.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        notificationManager.notify(OPINION_ID, mBuilder.build());
    }

    /**
     * Posts a note notification for a pinboard, shown as a single MessagingStyle message from the
     * note's author, and opening NotesActivity with the pinboard id and title.
     */
    private void setPinboardNotification(CreateNoteResponse data){
        // Both the pinboard and the author are looked up from the ids in the response; either
        // missing skips the notification.
        Pinboard pinboard = DbManager.getInstance().getPinboard(data.getPinboardId());
        User u = DbManager.getInstance().getUser(data.getUserId());

        // Notes written by the current user produce no notification.
        if(pinboard != null && u != null && u.getId() != null && !MyUserManager.getInstance().isMyUserId(u.getId())) {
            Intent intent = new Intent(MyApplication.getContext(), NotesActivity.class);
            intent.putExtra("id", pinboard.getId());
            intent.putExtra("title", pinboard.getTitle());

            NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.getContext().getString(R.string.me)).build());
            messageStyle.setConversationTitle(pinboard.getTitle());
            // The note message's text representation is shown; its timestamp is divided by 1000,
            // as for chat messages, and the sender is the author's name.
            messageStyle.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, data.getMsg()), data.getTimestamp() / 1000, new Person.Builder().setName(u.getName()).build()));

            // Built on the chat channel with the placeholder group image, not on the pinboard
            // channel.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), CHAT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.group_image_placeholder))
                    .setDefaults(0)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(messageStyle)
                    .setAutoCancel(true);

            if(mSound) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if(mFlashLight){
                mBuilder.setLights(Color.GREEN, 500, 2000);
            }
            if(mVibrate){
                mBuilder.setVibrate(new long[]{0, 100, 10, 50});
            }

            // The stack builder object will contain an artificial back stack for the started Activity. This ensures that navigating backward from the Activity leads out of your app to the normal Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(NotesActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            // Request code 0 again, shared with the news and opinion content intents.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            // A fixed id is used, so only the latest note notification is shown.
            notificationManager.notify(PINBOARD_ID, mBuilder.build());
        }
    }

    /**
     * Posts a notification for a new application that opens BoardMessagingActivity with the
     * application topic.
     */
    private void setApplicationNotification(Application application){
        Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
        // Only the topic is passed; unlike opinions, no "from_notification" or "calling_activity"
        // extra is set.
        intent.putExtra("topic", application.getTopic());

        String title = MyApplication.getContext().getString(R.string.new_application);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), APPLICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(application.getTitle())
                .setTicker(application.getTitle())
                .setAutoCancel(true);

        if(mSound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if(mFlashLight){
            mBuilder.setLights(Color.GREEN, 500, 2000);
        }
        if(mVibrate){
            mBuilder.setVibrate(new long[]{0, 100, 10, 50});
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // APPLICATION_ID serves both as request code and as notification id, so each new
        // application replaces the previous one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(APPLICATION_ID, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        // Fixed id 4 keeps at most one application notification.
        notificationManager.notify(APPLICATION_ID, mBuilder.build());
    }

    // Generic notification for possibly new chat messages, news, opinions or notes
    private void setDefaultMessagesNotification(MessageType type){
        // Unlike the other set methods, the per-type preferences are read again here, since
        // onReceive does not check them for this action.
        Log.i("NotificationReceiver", "set default notification");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        String pref;
        String contentText = null;
        String contentTitle = null;
        // Chat media types use the chat on/off switch; news, opinions and notes show the notice
        // for "all" or "only important"; any other type leaves the title null.
        switch (type) {
            case IMAGE:
            case TEXT:
            case VIDEO:
            case FILE:
                // With chat notifications turned off the title stays null and nothing is posted.
                if (preferences.getBoolean(MyApplication.getContext().getString(R.string.pref_notifications_chat_messages), true)) {
                    contentTitle = MyApplication.getContext().getString(R.string.notification_possible_chat_messages_title);
                    contentText = MyApplication.getContext().getString(R.string.notification_possible_chat_messages_text);
                }
                break;
            case NEWS_TEXT:
            case NEWS_PDF:
            case NEWS_LINK:
                pref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_news), MyApplication.getContext().getString(R.string.only_important));
                // Either accepted value sets the title and text; a different stored value posts
                // nothing.
                if ((pref != null && pref.equals(MyApplication.getContext().getString(R.string.all))) || pref.equals(MyApplication.getContext().getString(R.string.only_important))) {
                    contentTitle = MyApplication.getContext().getString(R.string.notification_possible_news_title);
                    contentText = MyApplication.getContext().getString(R.string.notification_possible_news_text);
                }
                break;
            case OPINION:
                pref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_opinions), MyApplication.getContext().getString(R.string.only_important));
                if ((pref != null && pref.equals(MyApplication.getContext().getString(R.string.all))) || pref.equals(MyApplication.getContext().getString(R.string.only_important))) {
                    contentTitle = MyApplication.getContext().getString(R.string.notification_possible_opinions_title);
                    contentText = MyApplication.getContext().getString(R.string.notification_possible_opinions_text);
                }
                break;
            case CREATE_NOTE:
                pref = preferences.getString(MyApplication.getContext().getString(R.string.pref_notifications_pinboards), MyApplication.getContext().getString(R.string.only_important));
                if ((pref != null && pref.equals(MyApplication.getContext().getString(R.string.all))) || pref.equals(MyApplication.getContext().getString(R.string.only_important))) {
                    contentTitle = MyApplication.getContext().getString(R.string.notification_possible_note_title);
                    contentText = MyApplication.getContext().getString(R.string.notification_possible_note_text);
                }
                break;
        }

        // A null title means the type or the preferences did not allow a notice.
        if(contentTitle != null) {
            Intent intent = new Intent(MyApplication.getContext(), MainActivity.class);
            // The main screen opens on the groups page through the "pager_position" extra.
            intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getContext(), DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setDefaults(0)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(contentText)
                    .setAutoCancel(true);

            if (mSound) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (mFlashLight) {
                mBuilder.setLights(Color.GREEN, 500, 2000);
            }
            if (mVibrate) {
                mBuilder.setVibrate(new long[]{0, 100, 10, 50});
            }

            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, replacing whatever the
            // app's task held.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with no flags returns any existing matching PendingIntent unchanged,
            // extras included.
            mBuilder.setContentIntent(PendingIntent.getActivity(MyApplication.getContext(), 0, intent, 0));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            // Posted under DEFAULT_ID, the id cancelDefaultMessageNotification removes when a
            // concrete notification arrives.
            notificationManager.notify(DEFAULT_ID, mBuilder.build());
        }
    }
}
