/*
 * Handles taps and inline replies from chat notifications on IntentService's worker thread. The
 * intent carries the chat topic and a group type; with typed reply text the message is sent over
 * MQTT, and without it the matching chat screen is opened. Sending uses a short-lived MQTT client
 * of its own, created only when the app is in the background, with this service passed in, and the
 * service receives that client's callbacks: arriving messages go to MyMessageManager, and a
 * completed delivery disconnects the client and clears the shared field.
 */
package team.uplink.app.mqtt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;

public class NotificationReplyService extends IntentService implements IMqttCallback {

    public static final String ACTION_RESPOND = "action_reply";
    /**
     * Set by sendTextMessage and cleared by deliveryComplete; null before the first send and after
     * a delivery completes.
     */
    IMqttClient mMqttClient;

    public NotificationReplyService() {
        super("NotificationReplyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String topic;
        int notId;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());

        // Extract the inputted message.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        topic = intent.getStringExtra("not_reply_topic");
        // notId holds the group type read from "not_reply_grouptype"; a missing extra gives -1,
        // which, like a missing topic, skips all handling.
        notId = intent.getIntExtra("not_reply_grouptype", -1);
        if (notId >= 0 && topic != null) {

            Intent shortcutIntent = null;

            // Non-null remote input means reply text was attached; when it is null, the chat
            // screen for the group type is opened instead.
            if (remoteInput != null) {
                CharSequence message = remoteInput.getCharSequence("not_reply_msg");
                if (message != null) {

                    CommMessage msg = CommMessageHelper.createNewTextMessage(message.toString(), topic, null);
                    sendTextMessage(msg);
                }

                // Runs even when the reply text was null, setting the topic's group notification
                // value to 0.
                NotificationsManager.getInstance().setGroupNotification(topic, 0);

            } else {
                switch (GroupType.fromInteger(notId)) {
                    case TAG:
                        shortcutIntent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);

                        break;

                    case USER:
                        shortcutIntent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);

                        break;

                    case ONE_ON_ONE:
                        shortcutIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);

                        break;
                }

                if (shortcutIntent != null) {
                    shortcutIntent.putExtra("topic", topic);
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Cancels notification id 1 rather than the per-topic id, then returns so the
                    // per-topic cancel below is skipped.
                    notificationManager.cancel(1);

                    startActivity(shortcutIntent);

                    return;
                }
            }


            // Reached after a reply, or when the group type matched no case; the per-topic
            // notification id is topic.hashCode().
            notificationManager.cancel(topic.hashCode());
        }
    }

    private void sendTextMessage(CommMessage msg) {
        if (!MyApplication.isInForeground()) {
            // A foreground app sends nothing from here. Otherwise the new client is used only if
            // the broker connect succeeds, the device is online and the client reports itself
            // connected.
            mMqttClient = MqttJobPublisher.initMqttClient(this);

            if (mMqttClient != null) {
                if (MqttJobPublisher.connectToBroker(mMqttClient, this)) {
                    if (MqttJobPublisher.isOnline() && mMqttClient.isConnected()) {
                        ChatMessageManager.sendTextMessage(mMqttClient, msg);
                    }
                }
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            // The payload bytes are decoded with the platform default charset before being handed
            // off; an MqttException is only printed.
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);

        // Once the reply is delivered, the client opened in sendTextMessage is disconnected and
        // dropped.
        if (mMqttClient != null) {
            MqttJobPublisher.disconnectFromBroker(mMqttClient);
            mMqttClient = null;

        }
    }
}
