package team.uplink.stub.server;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the company server. It keeps its data in memory ({@link State}, seeded from
 * seed.json), connects to the broker (127.0.0.1:1883) as user `server`, receives every client's
 * publish as `in/<user>/<clientId>/<topic>` (see stubs/broker/uplink_plugin.c) and answers it by
 * the handler registered for that topic, and serves media over HTTPS ({@link MediaServer}).
 * Everything it publishes is an envelope {"t","c","u","b","i","m"} (stubs/server/PROTOCOL.md).
 * <p>
 * Usage: java team.uplink.stub.server.HostServer &lt;seed.json&gt; &lt;work folder&gt;
 * (the work folder of stubs/broker/start.sh: credentials file, keystore.p12).
 */
public final class HostServer implements MqttCallbackExtended {

    static final String SERVER = "server";
    /** "sc" values (the app's StatusCode) */
    static final int OK = 0;
    private static final String BROKER_URI = "tcp://127.0.0.1:1883";
    private static final int MEDIA_PORT = 8042;

    /** Answers one request; registered per request topic with {@link #on}. */
    interface Handler {
        void handle(Request request) throws Exception;
    }

    final State mState;
    private final MqttAsyncClient mClient;
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private Handler mGroupMessageHandler;
    /** the media service, set once it runs */
    MediaServer mMedia;
    /** requests are handled one after another, so handlers need no locking */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final AtomicLong mLastId = new AtomicLong();

    private HostServer(State state) throws MqttException {
        mState = state;
        mClient = new MqttAsyncClient(BROKER_URI, SERVER, new MemoryPersistence());
        mClient.setCallback(this);
    }

    public static void main(String[] args) throws Exception {
        Path seed = Path.of(args[0]);
        Path work = Path.of(args[1]);
        State state = State.load(seed, work.resolve("credentials"));
        state.writeCredentials();

        HostServer server = new HostServer(state);
        ClientRequests.register(server);
        UserRequests.register(server);
        GroupRequests.register(server);
        ApplicationRequests.register(server);
        BoardFormRequests.register(server);
        NewsRequests.register(server);
        OpinionRequests.register(server);
        ChatRequests.register(server);

        server.mMedia = MediaServer.start(server, work.resolve("keystore.p12"), "changeit", MEDIA_PORT);
        NewsRequests.storeAttachments(server);
        server.connect(state.mServerPassword);
        log(state.mUsers.size() + " users, " + state.mGroups.size() + " groups, "
                + server.mHandlers.size() + " request topics");
    }

    /** registers the handler of a request topic (e.g. "b/m/v1/news_request") */
    void on(String topic, Handler handler) {
        mHandlers.put(topic, handler);
    }

    /** registers the handler of publishes to a group topic (chat messages) */
    void onGroupMessage(Handler handler) {
        mGroupMessageHandler = handler;
    }

    private void connect(String password) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(SERVER);
        options.setPassword(password.toCharArray());
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setMaxInflight(1000);
        for (int attempt = 1; ; attempt++) {
            try {
                mClient.connect(options).waitForCompletion(10000);
                return;
            } catch (MqttException e) {
                if (attempt == 30) {
                    throw e;
                }
                log("broker not reachable yet (" + e.getMessage() + "), retrying");
                Thread.sleep(1000);
            }
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            mClient.subscribe("in/#", 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    log((reconnect ? "reconnected" : "connected") + " to " + serverURI + ", subscribed to in/#");
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    log("subscribe failed: " + e);
                }
            });
        } catch (MqttException e) {
            log("subscribe failed: " + e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        log("connection lost: " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        byte[] payload = message.getPayload();
        mWorker.execute(() -> dispatch(topic, payload));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // nothing to do
    }

    private void dispatch(String brokerTopic, byte[] payload) {
        Request request = Request.of(brokerTopic, payload);
        if (request == null) {
            return;
        }
        log("<- " + request.user() + "/" + request.clientId() + " " + request.topic());
        mState.mClients.put(request.clientId(), request.user());
        Handler handler = mHandlers.get(request.topic());
        if (handler == null && mState.isGroupTopic(request.topic())) {
            handler = mGroupMessageHandler;
        }
        if (handler == null) {
            log("no handler for " + request.topic() + " from " + request.user() + "/" + request.clientId());
            return;
        }
        try {
            handler.handle(request);
        } catch (Exception e) {
            log("request " + request.topic() + " from " + request.user() + " failed: " + e);
        }
    }

    /** a fresh message id, increasing */
    long newId() {
        return mLastId.updateAndGet(last -> Math.max(last + 1, nowMicros()));
    }

    static long nowMicros() {
        return System.currentTimeMillis() * 1000;
    }

    /** the envelope of a payload sent by the server itself */
    JsonObject envelope(JsonObject m) {
        return envelope(SERVER, SERVER, SERVER, newId(), m);
    }

    /** the envelope of a payload: sender's client id, user id and display name, message id */
    JsonObject envelope(String clientId, String userId, String name, long id, JsonObject m) {
        JsonObject e = new JsonObject();
        e.addProperty("t", nowMicros());
        e.addProperty("c", clientId);
        e.addProperty("u", userId);
        e.addProperty("b", name);
        e.addProperty("i", id);
        e.add("m", m);
        return e;
    }

    /** a response payload: {"mt": type, "sc": status code, "ri": request id} */
    static JsonObject response(String type, int statusCode, long requestId) {
        JsonObject m = new JsonObject();
        m.addProperty("mt", type);
        m.addProperty("sc", statusCode);
        m.addProperty("ri", requestId);
        return m;
    }

    /** answers a request naming something unknown or not allowed: its type, sc INVALID_PARAMS, its ri */
    void refuse(Request request, String type) {
        answer(request, response(type, UserRequests.INVALID_PARAMS, request.requestId()));
    }

    /** answers the client that sent the request, on c/<clientId> */
    void answer(Request request, JsonObject m) {
        publish("c/" + request.clientId(), envelope(m));
    }

    /** pushes a payload to every client of a user, on u/<userId> */
    void push(String userId, JsonObject m) {
        publish("u/" + userId, envelope(m));
    }

    /** publishes an envelope (QoS 2, not retained) */
    void publish(String topic, JsonObject envelope) {
        try {
            MqttMessage message = new MqttMessage(envelope.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(2);
            mClient.publish(topic, message);
            log("-> " + topic + " " + envelope.getAsJsonObject("m").get("mt"));
        } catch (MqttException e) {
            log("publish to " + topic + " failed: " + e);
        }
    }

    static void log(String text) {
        System.out.println(java.time.LocalTime.now() + " " + text);
    }
}
