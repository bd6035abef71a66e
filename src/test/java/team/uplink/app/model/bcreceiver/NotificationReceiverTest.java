/*
 * Drives chat notifications end to end while the app is in the background. A second MQTT client
 * publishes to the group topic, and each test waits for the notification the app posts under that
 * topic's hash code. The tests then fire the notification's content intent, its reply action
 * (index 0) or its mark-as-read action (index 1). They check the opened chat, the reply arriving
 * back at the client, and the unread count kept by NotificationsManager. One test first sets
 * office hours that exclude the current minute, and expects the message to be stored and counted
 * but not shown.
 */
package team.uplink.app.model.bcreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.objects.OfficeTimeIf;
import team.uplink.app.mqtt.service.NotificationReplyService;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NotificationSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;

/**
 * Chat notifications of a user whose app is in the background (no screen resumed): anna, a plain
 * client, writes to the user group he shares with ben; ben's app notifies, and the
 * notification opens the chat, replies inline and marks as read.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    /**
     * Group topic the client writes to and listens on; the notification id and the chat intent's
     * "topic" extra are both checked against it.
     */
    private static final String TOPIC = "g/u/1";

    private MyApplication mApp;
    /**
     * Second MQTT client, opened per test in setUp and closed in tearDown.
     */
    private MqttClient mDavid;
    /** what david received on the group topic */
    private final List<JsonObject> mDavidReceived = new CopyOnWriteArrayList<>();
    /**
     * Eight characters of a random UUID, appended to every text so that waits and the database
     * query match only this run's messages.
     */
    private final String mRun = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationSteps.benWithHisGroups(mApp);
        mDavid = NotificationSteps.client("david", "david-pass-4", mRun);
        // QoS 1 subscription whose callback parses each UTF-8 payload as a JSON object; it runs on
        // the client's thread while tests stream the list, hence the copy-on-write list.
        mDavid.subscribe(TOPIC, 1, (topic, message) -> mDavidReceived.add(
                JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    @After
    public void tearDown() throws Exception {
        // The client is disconnected only while it is still connected, then closed either way.
        if (mDavid != null) {
            if (mDavid.isConnected()) {
                mDavid.disconnect();
            }
            mDavid.close();
        }
        AppHost.shutdown();
    }

    @Test
    public void messageFromAnotherUserRaisesANotificationThatOpensTheChat() throws Exception {
        String text = "Can you take my shift " + mRun;
        Notification notification = davidWritesInTheBackground(text);

        // Sending the content intent only records the requested start in Robolectric;
        // Screens.startNext then builds that activity so that its intent and texts can be checked.
        notification.contentIntent.send();
        ActivityController<UserGroupMessagingActivity> chat = Screens.startNext(mApp, UserGroupMessagingActivity.class, null);
        assertNotNull(chat);
        assertEquals(TOPIC, chat.get().getIntent().getStringExtra("topic"));
        // Polls for up to 10 seconds until some visible text of the chat contains this run's
        // message.
        assertTrue(AppHost.waitFor(mApp, () -> Screens.visibleTexts(chat.get()).stream().anyMatch(shown -> shown.contains(text)), 10000));
    }

    @Test
    public void inlineReplyReachesTheOtherUser() throws Exception {
        Notification notification = davidWritesInTheBackground("Coffee later? " + mRun);
        // in the background the app's own connection is gone; the reply service opens its own
        AppHost.shutdown();
        // Waits until the app reports itself disconnected, so the reply has to travel over the
        // service's own connection.
        assertTrue(AppHost.waitFor(mApp, () -> !MyUserManager.getInstance().isConnected(), 10000));

        // The reply action's PendingIntent is unwrapped to the service intent it would start,
        // which is then filled with the typed text under the key "not_reply_msg", as a RemoteInput
        // would deliver it.
        Intent reply = shadowOf(action(notification, 0)).getSavedIntent();
        assertEquals(NotificationReplyService.ACTION_RESPOND, reply.getAction());
        Bundle answer = new Bundle();
        String text = "Sure, at three " + mRun;
        answer.putCharSequence("not_reply_msg", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("not_reply_msg").build()}, reply, answer);
        // Creating and starting the service by hand replays what the system does when the reply is
        // sent.
        ServiceController<NotificationReplyService> service = Robolectric.buildService(NotificationReplyService.class, reply);
        service.create().startCommand(0, 1);

        // Matches an envelope from user "ben" whose message text is this run's reply; afterwards
        // the group's unread count must be back to zero.
        assertTrue(AppHost.waitFor(mApp, () -> mDavidReceived.stream().anyMatch(envelope -> "ben".equals(envelope.get("u").getAsString())
                && text.equals(envelope.getAsJsonObject("m").get("t").getAsString())), 20000));
        assertEquals(0, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
        service.destroy();
    }

    @Test
    public void markAsReadClearsTheUnreadCountAndTheNotification() throws Exception {
        Notification notification = davidWritesInTheBackground("Keys are at the desk " + mRun);
        // A fresh message leaves a positive unread count; the mark-as-read action must bring it to
        // zero and also remove the notification.
        assertTrue(NotificationsManager.getInstance().getGroupNotificationCount(TOPIC) > 0);

        action(notification, 1).send();
        assertTrue(AppHost.waitFor(mApp, () -> NotificationsManager.getInstance().getGroupNotificationCount(TOPIC) == 0
                && notification(TOPIC) == null, 10000));
    }

    @Test
    public void noNotificationOutsideOfficeHours() throws Exception {
        // today's office hours end before now (or start after it, just after midnight)
        int minute = java.time.LocalTime.now().getHour() * 60 + java.time.LocalTime.now().getMinute();
        OfficeTimeIf officeTime = new OfficeTimeIf();
        officeTime.setActivated(true);
        // Every day from 1 to 7 gets the same window, so the weekday does not matter.
        for (int day = 1; day <= 7; day++) {
            // Minute of the day: at 09:30 it is 570, below 720, so the window 1380 to 1439 still
            // lies ahead; at 15:00 it is 900, so the window 0 to 60 has already ended.
            officeTime.setDayAt(day, minute < 720 ? Arrays.asList(1380, 1439) : Arrays.asList(0, 60));
        }
        OfficeTimeHelper.getInstance().syncOfficeTime(officeTime);

        mApp.onMoveToBackground();
        String text = "Late delivery " + mRun;
        mDavid.publish(TOPIC, NotificationSteps.text(text), 1, false);
        // Waits until the message is stored, found by the run id contained in its text.
        assertTrue(AppHost.waitFor(mApp, () -> !DbChatsManager.queryMessages(mRun).isEmpty(), 20000));
        // the receiver has run once the main looper has taken the broadcast
        AppHost.waitFor(mApp, () -> false, 500);
        // No notification is posted, yet the unread count is still raised to 1.
        assertNull(notification(TOPIC));
        assertEquals(1, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
    }

    /** david writes while ben's app shows no screen; returns the notification of the group */
    private Notification davidWritesInTheBackground(String text) throws Exception {
        // Moving to the background leaves no screen resumed, the state in which the app notifies.
        mApp.onMoveToBackground();
        mDavid.publish(TOPIC, NotificationSteps.text(text), 1, false);
        // Also requires the extras to mention this text, so an older notification shown under the
        // same id does not end the wait.
        assertTrue(AppHost.waitFor(mApp, () -> notification(TOPIC) != null
                && notification(TOPIC).extras.toString().contains(text), 20000));
        return notification(TOPIC);
    }

    private Notification notification(String topic) {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The group's notification is looked up in the shadow manager by the topic's hash code as
        // id.
        return shadowOf(manager).getNotification(topic.hashCode());
    }

    /** the notification's actions: 0 reply, 1 mark as read */
    private static PendingIntent action(Notification notification, int index) {
        // Throws if the notification has fewer than index + 1 actions.
        return notification.actions[index].actionIntent;
    }
}
