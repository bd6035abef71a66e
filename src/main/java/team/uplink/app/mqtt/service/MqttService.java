package team.uplink.app.mqtt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.bcreceiver.PingReceiver;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.util.MqttUtils.ConnectionStatus;

/**
 * Holds the app's MQTT connection while the app is in the foreground. Started without an action it
 * connects with the stored user id and token; the actions MqttServiceDelegate sends (company prefix
 * + SEND_MSG, SEND_COMMMSG, DISCONNECT, PING_INTENT, and SUBSCRIBE / UNSUBSCRIBE with the extra
 * "SUBSCRIBE_TOPIC") publish, disconnect, reconnect when the connection is gone, and change the
 * subscriptions. All of it runs in order on one worker thread, never on the main thread.
 */
public class MqttService extends Service implements IMqttCallback {

    private final IBinder mBinder = new LocalBinder();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private IMqttClient mMqttClient;
    private MqttFilePersistence mPersistence;

    public class LocalBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mExecutor.execute(() -> handleIntent(intent));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.execute(this::disconnect);
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String prefix = MyCompanyManager.getInstance().getPrefix();
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();

        if (action.equals(prefix + "SEND_MSG")) {
            if (connect()) {
                publish(intent.getStringExtra("SEND_MSG_TOPIC"), intent.getByteArrayExtra("SEND_MSG_MSG"),
                        intent.getIntExtra("SEND_MSG_QOS", 2), intent.getBooleanExtra("SEND_MSG_RETAINED", false));
            }
        } else if (action.equals(prefix + "SEND_COMMMSG")) {
            if (connect()) {
                MqttJobPublisher.publishCommMessage(mMqttClient, intent.getStringExtra("SEND_COMMMSG_TOPIC"),
                        intent.getByteArrayExtra("SEND_COMMMSG_MSG"), intent.getStringExtra("SEND_COMMMSG_ID"));
            }
        } else if (action.equals(prefix + "DISCONNECT")) {
            disconnect();
            MyUserManager.getInstance().setConnectionStatus(ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
        } else if (action.equals(prefix + "SUBSCRIBE")) {
            if (connect()) {
                subscribe(intent.getStringExtra("SUBSCRIBE_TOPIC"));
            }
        } else if (action.equals(prefix + "UNSUBSCRIBE")) {
            if (mMqttClient != null && mMqttClient.isConnected()) {
                try {
                    mMqttClient.unsubscribe(intent.getStringExtra("SUBSCRIBE_TOPIC"));
                } catch (MqttException ex) {
                    Log.e("mqtt", "unsubscribe failed: " + ex.getReasonCode());
                }
            }
        } else {
            // a plain start and PING_INTENT: connect unless connected; paho pings while connected
            connect();
        }
    }

    /**
     * Connects unless connected. Without a user id and token nothing happens; while another
     * connect of this client id runs (the sync job), a new start is scheduled for after it.
     * Reports the outcome as connection status (MyUserManager broadcasts it as "STATUS"), and a
     * TOKEN minion response or a CONNECT error.
     */
    private boolean connect() {
        MyUserManager userManager = MyUserManager.getInstance();
        if (mMqttClient != null && mMqttClient.isConnected()) {
            if (mMqttClient.getClientId().equals(userManager.getClientId())) {
                return true;
            }
            // still connected for a user that has been deleted since
            disconnect();
        }
        String userId = userManager.getUserId();
        String token = userManager.getToken();
        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            return false;
        }
        if (!ConnectMutexChecker.sRunning.compareAndSet(false, true) && !ConnectMutexChecker.isRuntimeExpired()) {
            MqttServiceDelegate.retryStartingService(MyApplication.getContext());
            return false;
        }
        ConnectMutexChecker.setRunTimestamp();
        try {
            // a new user (or a new client id), or a connect after a disconnect, gets a client of its own
            if (mMqttClient == null || !mMqttClient.getClientId().equals(userManager.getClientId())) {
                if (mPersistence == null) {
                    mPersistence = new MqttFilePersistence(getDir("MqttConnection", Context.MODE_PRIVATE).getAbsolutePath());
                }
                mMqttClient = new PahoMqttClientFactory().create(MyCompanyManager.getInstance().getBrokerHostName(), 8883,
                        userManager.getClientId(), mPersistence);
                mMqttClient.setCallback(this);
            }
            mMqttClient.connect(MqttJobPublisher.createConnectOptions());
        } catch (MqttException ex) {
            Log.e("mqtt", "connect failed: " + ex.getReasonCode());
            MyUserManager.getInstance().setConnectionStatus(getLostStatus());
            MessageBroadcaster.broadcastError(getStatusCode(ex), MessageType.CONNECT);
            return false;
        } finally {
            ConnectMutexChecker.sRunning.compareAndSet(true, false);
        }
        Log.i("mqtt", "connected");
        MyUserManager.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
        subscribeAll();
        MessageBroadcaster.broadcastMinionResponse(MessageType.TOKEN);
        PingReceiver.scheduleNextPing();
        return true;
    }

    /**
     * The answers to this client, the pushes to this user, and every chat group stored; the
     * member topics of an administered peer group as well. The boards of news, polls and
     * applications are subscribed by their screens.
     */
    private void subscribeAll() {
        subscribe("c/" + MyUserManager.getInstance().getClientId());
        subscribe("u/" + MyUserManager.getInstance().getUserId());
        for (Group group : DbManager.getInstance().getGroups()) {
            switch (group.getGroupType()) {
                case PEER:
                    for (String memberTopic : DbManager.getInstance().getPeerGroupTopics(group.getTopic())) {
                        subscribe(memberTopic);
                    }
                    subscribe(group.getTopic());
                    break;
                case TAG:
                case USER:
                case ONE_ON_ONE:
                    subscribe(group.getTopic());
                    break;
                default:
                    break;
            }
        }
    }

    private void subscribe(String topic) {
        try {
            mMqttClient.subscribe(topic, 2);
        } catch (MqttException ex) {
            Log.e("mqtt", "subscribe to " + topic + " failed: " + ex.getReasonCode());
        }
    }

    private void publish(String topic, byte[] payload, int qos, boolean retained) {
        try {
            mMqttClient.publish(topic, payload, qos, retained);
        } catch (MqttException ex) {
            Log.e("mqtt", "publish to " + topic + " failed: " + ex.getReasonCode());
        }
    }

    private void disconnect() {
        try {
            if (mMqttClient != null && mMqttClient.isConnected()) {
                mMqttClient.disconnect();
                // paho's sender thread may still be ending, and a connect of the same client then
                // waits for it forever: the next connect gets a client of its own
                mMqttClient = null;
            }
        } catch (MqttException ex) {
            Log.e("mqtt", "disconnect failed: " + ex.getReasonCode());
        }
    }

    private static ConnectionStatus getLostStatus() {
        return ConnectionDetector.isConnected() ? ConnectionStatus.NOTCONNECTED_UNKNOWNREASON : ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
    }

    /**
     * Wrong user id or password, or a client id the broker refuses, are invalid parameters; an
     * unreachable broker is no connection.
     */
    private static StatusCode getStatusCode(MqttException ex) {
        switch (ex.getReasonCode()) {
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_FAILED_AUTHENTICATION:
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_NOT_AUTHORIZED:
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_INVALID_CLIENT_ID:
                return StatusCode.INVALID_PARAMS;
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_BROKER_UNAVAILABLE:
            case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_TIMEOUT:
                return StatusCode.NO_CONNECTION;
            default:
                return StatusCode.UNKNOWN_ERROR;
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.i("mqtt", "connection lost");
        MyUserManager.getInstance().setConnectionStatus(getLostStatus());
        MqttServiceDelegate.retryStartingService(MyApplication.getContext());
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);
    }
}
