/*
 * Runs the chat screens against a real MQTT broker and server. The app, logged in through the user
 * manager and started through the service delegate, is on one side; a plain Paho client in mDavid
 * is on the other and records every JSON envelope it receives. Each test opens a screen with
 * openChat and acts through its views or callbacks. It then polls, through waitFor, for the result
 * in three places: the client's inbox, the local chat database, or the texts visible on screen.
 * Every text is suffixed with the per-instance run id, so lookups by text match only this run's
 * messages.
 */
package team.uplink.app.ui.controller.activities.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;

/**
 * The chat screens against the broker and the server stand-in: ben uses the app, david (with ben
 * and anna in the user group g/u/1) is a plain MQTT client of this test. Texts carry a run id, as
 * the stand-in keeps the messages of earlier runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMessagingActivityTest {

    /** anna, ben and david */
    private static final String CHAT = "g/u/1";
    /** anna and ben */
    private static final String ONE_ON_ONE = "g/o/1";

    /**
     * Set in setUp from Robolectric's application; it serves as the context for intents and
     * strings, and waitFor passes it to AppHost.
     */
    private MyApplication mApp;
    /**
     * Connected in setUp and closed in tearDown, so each test gets its own client.
     */
    private MqttClient mDavid;
    /** what david received: envelopes on the chat topic and on his client topic */
    private final List<JsonObject> mDavidReceived = new CopyOnWriteArrayList<>();
    /**
     * The first 8 characters of a random UUID. JUnit builds a fresh instance per test, so every
     * test has its own id. The id is used both in message texts and in client ids, so parallel or
     * repeated runs do not collide.
     */
    private final String mRun = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        // The app is installed into the test host and logged in before the service starts, because
        // the service connects with the user id and token set here.
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApp);
        MyUserManager.getInstance().setUserId("ben");
        MyUserManager.getInstance().setToken("ben-pass-2");
        // opened here first: the service's thread would race the screens to create it
        DbManager.getInstance();
        // Brings the app to the foreground before the service starts. waitFor then allows up to 20
        // seconds for the connection, and setUp fails if it does not come up.
        mApp.onMoveToForeground();
        MqttServiceDelegate.startService(mApp);
        assertTrue(waitFor(() -> MyUserManager.getInstance().isConnected()));

        // client() builds the client id as "david-" plus the run id; the client topic subscribed
        // below is named after that same id.
        mDavid = client("david", "david-pass-4");
        // Paho calls back on its own thread, which is why the list it fills is a
        // CopyOnWriteArrayList: the test thread can iterate it while new envelopes are appended.
        mDavid.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                // Each payload is decoded as UTF-8 and parsed as a JSON object; envelopes are kept
                // in arrival order and never removed during a test.
                mDavidReceived.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
            }

            @Override
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
            }
        });
        // Subscribes at QoS 1 to both the shared chat topic and the per-run client topic. Replies
        // addressed to this client, such as the MESSAGE_GET answer that kept() waits for, come in
        // on the client topic.
        mDavid.subscribe(new String[]{CHAT, "c/david-" + mRun}, new int[]{1, 1});
    }

    @After
    public void tearDown() throws Exception {
        // The field is null if setUp failed before connecting, so this guard also skips the
        // cleanup in that case. Paho's disconnect throws on a client that is not connected, hence
        // the inner check; close then frees the client either way.
        if (mDavid != null) {
            if (mDavid.isConnected()) {
                mDavid.disconnect();
            }
            mDavid.close();
        }
        AppHost.shutdown();
    }

    @Test
    public void textFromTheChatScreenReachesTheOtherUserAndHerAnswerIsShown() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);

        String text = "Shift swap on Friday? " + mRun;
        type(chat.get(), text);
        JsonObject echo = waitForDavid(text);
        // The echo's "u" names the sender, and "i" is the id the server assigned to the message.
        assertEquals("ben", echo.get("u").getAsString());
        // the pending copy is replaced by the server's copy, under the server's id
        String id = echo.get("i").getAsString();
        assertTrue(waitFor(() -> DbChatsManager.getMessage(id) != null && shows(chat.get(), text)));
        // Exactly one stored copy proves the pending entry was replaced rather than kept beside
        // the server's copy.
        assertEquals(1, stored(CHAT, text).size());

        String answer = "Fine with me " + mRun;
        davidSends(answer);
        assertTrue(waitFor(() -> shows(chat.get(), answer)));
        // text that looks like markup is shown as typed
        String hint = "Press <Enter> to save & close " + mRun;
        davidSends(hint);
        assertTrue(waitFor(() -> shows(chat.get(), hint)));
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        // Captured before typing, so a whitespace-only send must leave the adapter's item count
        // unchanged.
        int shown = adapterCount(chat.get());

        type(chat.get(), "   ");
        assertEquals(shown, adapterCount(chat.get()));
        String text = "After the empty one " + mRun;
        type(chat.get(), text);
        waitForDavid(text);
        // Scans every envelope received so far, not just the latest. No "t" that trims to empty
        // may appear on the topic.
        for (JsonObject envelope : mDavidReceived) {
            JsonObject m = envelope.getAsJsonObject("m");
            assertFalse(m.has("t") && m.get("t").getAsString().trim().isEmpty());
        }
    }

    @Test
    public void oneOnOneHistoryIsLoadedWhenTheChatOpens() throws Exception {
        // written by ben on another device before this app knew the group: only the server's
        // history has it
        MqttClient other = client("ben", "ben-pass-2");
        List<String> echoes = new CopyOnWriteArrayList<>();
        other.subscribe(ONE_ON_ONE, 1, (topic, message) -> echoes.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        String text = "Written on my phone " + mRun;
        other.publish(ONE_ON_ONE, textMessage(text), 1, false);
        assertTrue(waitFor(() -> echoes.stream().anyMatch(echo -> echo.contains(text))));
        other.disconnect();
        other.close();

        // openChat loads users and groups if the one-on-one group is not in the database yet; the
        // screen must then show the text from the server's history.
        ActivityController<OneOnOneMessagingActivity> chat = openChat(OneOnOneMessagingActivity.class, ONE_ON_ONE);
        assertTrue(waitFor(() -> shows(chat.get(), text)));
    }

    @Test
    public void quotedReplyKeepsItsQuote() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        String question = "Who takes room 12? " + mRun;
        davidSends(question);
        // Waits for the local copy, because its id is needed for the long-click menu.
        assertTrue(waitFor(() -> stored(CHAT, question).size() == 1));
        String questionId = stored(CHAT, question).get(0).getId();

        chat.get().onLongClickedOnMessage(questionId, "david");
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Relies on the first entry of the message menu starting a quoted reply; the next typed
        // text becomes that reply.
        actions.getListView().performItemClick(null, 0, 0);
        String reply = "I do " + mRun;
        type(chat.get(), reply);

        JsonObject echo = waitForDavid(reply);
        // The reply's payload carries the quoted message id under "z", and the stored reply keeps
        // the same id as its quoted message id.
        assertEquals(questionId, echo.getAsJsonObject("m").get("z").getAsString());
        String id = echo.get("i").getAsString();
        assertTrue(waitFor(() -> DbChatsManager.getMessage(id) != null));
        assertEquals(questionId, DbChatsManager.getMessage(id).getQuotedMessageId());
        // the question itself and its quote above the reply
        assertTrue(waitFor(() -> count(chat.get(), question) == 2));
    }

    @Test
    public void imageIsUploadedEchoedAndDownloadable() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        String name = "pool-" + mRun + ".png";
        File picture = new File(mApp.getFilesDir(), name);
        // A 40 by 30 solid blue PNG gives a small, deterministic file to upload.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the attachment menu's first item picks an image; its result is sent on resume
        chat.get().onMenuItemClick(null, 0);
        // The picker intent the screen started is answered with a file URI. The pause and resume
        // that follow are what trigger the send.
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        shadowOf(chat.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        chat.pause().resume();

        // Matches on the payload's "mt" instead of a text, because an image message has no
        // run-specific text to look for.
        JsonObject echo = waitForDavidType("IMAGE");
        assertEquals("ben", echo.get("u").getAsString());
        String id = echo.get("i").getAsString();
        assertTrue(waitFor(() -> DbChatsManager.getMessage(id) instanceof MediaMessage));

        // the server keeps it, and the other member loads what was uploaded
        assertEquals("IMAGE", kept(id).get("mt").getAsString());
        // The uploaded file's source path sits in the payload's nested "m" object under "s";
        // MediaUtils turns it into the download URL for this chat.
        String src = echo.getAsJsonObject("m").getAsJsonObject("m").get("s").getAsString();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MediaUtils.getChatMessageGetUrl(src, CHAT)).openConnection();
        // HTTP Basic credentials are "user:password" Base64-encoded; the user part here is the
        // client's id string built from the run id.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                ("david-" + mRun + ":david-pass-4").getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The download must equal, byte for byte, the file of the same name in the app's cache
            // directory, not the PNG written above.
            assertArrayEquals(Files.readAllBytes(new File(mApp.getCacheDir(), name).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void editIsShownAndKeptWithTheDoneMarkByTheServer() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        String text = "Towels are out " + mRun;
        type(chat.get(), text);
        String id = waitForDavid(text).get("i").getAsString();

        // the open chat shows the new text as the server confirms it
        ChatMessageManager.updateCommMessage(null, id, null, true);
        String edited = "Towels are in " + mRun;
        ChatMessageManager.updateCommMessage(null, id, edited, false);
        // Both conditions together prove the old text was replaced in place, not added as a second
        // row.
        assertTrue(waitFor(() -> shows(chat.get(), edited) && !shows(chat.get(), text)));

        // the server keeps both
        JsonObject kept = kept(id);
        assertEquals(edited, kept.get("t").getAsString());
        // The server's copy lists entries under "q"; the first one must name the app user.
        assertEquals("ben", kept.getAsJsonArray("q").get(0).getAsJsonObject().get("u").getAsString());
    }

    @Test
    public void doneMarkIsSetFromTheMessageMenu() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        String text = "Pool is clean " + mRun;
        davidSends(text);
        assertTrue(waitFor(() -> stored(CHAT, text).size() == 1));

        chat.get().onLongClickedOnMessage(stored(CHAT, text).get(0).getId(), "david");
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The done mark is expected as the last entry of the message menu; asserting its label
        // first means the click below hits the intended item.
        int last = actions.getListView().getCount() - 1;
        assertEquals(mApp.getString(R.string.screens_msg_mark), actions.getListView().getItemAtPosition(last));
        actions.getListView().performItemClick(null, last, last);
        // The expected label is the done_from string, a space and the app user's display name from
        // the database.
        String doneByBen = mApp.getString(R.string.done_from) + " " + DbManager.getInstance().getUser("ben").getName();
        assertTrue(waitFor(() -> shows(chat.get(), doneByBen)));
    }

    @Test
    public void forwardedMessageArrivesInTheOtherChat() throws Exception {
        ActivityController<UserGroupMessagingActivity> chat = openChat(UserGroupMessagingActivity.class, CHAT);
        String text = "Lift is broken " + mRun;
        davidSends(text);
        assertTrue(waitFor(() -> stored(CHAT, text).size() == 1));

        ActivityController<ForwardMessageActivity> forward = Robolectric.buildActivity(ForwardMessageActivity.class,
                new Intent(mApp, ForwardMessageActivity.class).putExtra("id", stored(CHAT, text).get(0).getId())).setup();
        RecyclerView groups = forward.get().findViewById(R.id.groups_recycler_view);
        // The tap position is the group's index in the database list, so this assumes the screen
        // lists groups in that same order.
        tap(groups, position(DbManager.getInstance().getGroups(), ONE_ON_ONE));
        forward.get().findViewById(R.id.done_layout).performClick();
        // Waits for both the stored copy and the forward screen finishing, so the assertion on
        // forwardedFrom reads a completed forward.
        assertTrue(waitFor(() -> stored(ONE_ON_ONE, text).size() == 1 && forward.get().isFinishing()));
        assertEquals("david", stored(ONE_ON_ONE, text).get(0).getForwardedFrom());

        // shown in the one-on-one chat as forwarded from david
        ActivityController<OneOnOneMessagingActivity> other = openChat(OneOnOneMessagingActivity.class, ONE_ON_ONE);
        String david = DbManager.getInstance().getUser("david").getName();
        // The sender's display name must be visible too, and that name is the forwarded-from
        // label.
        assertTrue(waitFor(() -> shows(other.get(), text) && shows(other.get(), david)));
    }

    /** loads users and groups as the login does and opens the chat screen of a topic */
    private <T extends BaseMessagingActivity> ActivityController<T> openChat(Class<T> screen, String topic) {
        // Users and groups are loaded only when the topic's group is missing. The wait also
        // requires the other user to be stored, since several tests read that user's name.
        if (DbManager.getInstance().getGroup(topic) == null) {
            UserMessagesManager.getUsers(null, null);
            GroupsManager.getMyGroups(null);
            assertTrue(waitFor(() -> DbManager.getInstance().getGroup(topic) != null && DbManager.getInstance().getUser("david") != null));
        }
        return Robolectric.buildActivity(screen, new Intent(mApp, screen).putExtra("topic", topic)).setup();
    }

    private static void type(BaseMessagingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText(text);
        // The send button reads the prompt field when clicked, so the text must be set first.
        chat.findViewById(R.id.message_prompt_enter).performClick();
    }

    private void davidSends(String text) throws Exception {
        // QoS 1, not retained, on the shared chat topic, as the other member's device would send
        // it.
        mDavid.publish(CHAT, textMessage(text), 1, false);
    }

    /** a text message as a client publishes it to a group topic */
    private static byte[] textMessage(String text) {
        // For example, "Fine with me 3f2a9c1b" becomes {"mt":"TEXT","t":"Fine with me 3f2a9c1b"}.
        JsonObject m = new JsonObject();
        m.addProperty("mt", "TEXT");
        m.addProperty("t", text);
        return m.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** a plain MQTT client of a seeded user, as another device of that user */
    private MqttClient client(String user, String password) throws Exception {
        // The client id is the user plus the run id, so two clients of the same user in one run
        // would collide. MemoryPersistence keeps in-flight QoS state out of the file system.
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", user + "-" + mRun, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        // connect blocks until the broker accepts or refuses the credentials; a refusal throws and
        // fails the test.
        client.connect(options);
        return client;
    }

    /** the echo of a text on the chat topic, as david received it */
    private JsonObject waitForDavid(String text) {
        // Exact equality on the payload's "t", so a quote or forward that only contains the text
        // does not match.
        return waitForDavid(m -> m.has("t") && text.equals(m.get("t").getAsString()));
    }

    private JsonObject waitForDavidType(String type) {
        return waitForDavid(m -> m.has("mt") && type.equals(m.get("mt").getAsString()));
    }

    private JsonObject waitForDavid(java.util.function.Predicate<JsonObject> payload) {
        // A one-slot array, because the lambda can only capture effectively final locals but must
        // hand back what it found.
        JsonObject[] found = new JsonObject[1];
        assertTrue(waitFor(() -> {
            for (JsonObject envelope : mDavidReceived) {
                // Returns the first matching envelope in arrival order. An envelope without "m" is
                // skipped, and a timeout fails the assertion.
                if (envelope.has("m") && payload.test(envelope.getAsJsonObject("m"))) {
                    found[0] = envelope;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** the server's copy of a message (its "m"), as david gets it with messages_get */
    private JsonObject kept(String id) throws Exception {
        JsonObject request = new JsonObject();
        // The request names the message by its id; "ri" is sent as the fixed number 7.
        request.addProperty("i", id);
        request.addProperty("ri", 7);
        mDavid.publish("b/m/v1/messages_get", request.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        // Takes the first MESSAGE_GET envelope ever received, so call this once per test. The
        // message sits three levels deep, under m, then w, then m.
        return waitForDavidType("MESSAGE_GET").getAsJsonObject("m").getAsJsonObject("w").getAsJsonObject("m");
    }

    private static List<CommMessage> stored(String topic, String text) {
        // Reads the topic's messages from the local database, then keeps only those whose text
        // equals the given one exactly.
        List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, 0, false);
        // removeIf edits the returned list, so this relies on the database call returning a
        // mutable list.
        messages.removeIf(message -> !text.equals(message.getText()));
        return messages;
    }

    private static int adapterCount(BaseMessagingActivity chat) {
        // Counts adapter items, including rows that are not laid out, unlike count(), which reads
        // visible texts.
        return ((RecyclerView) chat.findViewById(R.id.messenger_recycler_view)).getAdapter().getItemCount();
    }

    private static boolean shows(Activity screen, String text) {
        return count(screen, text) > 0;
    }

    /** how many visible texts of the screen hold the text */
    private static int count(Activity screen, String text) {
        int count = 0;
        // Substring matching, so a text held inside a quote or a forward label counts as one more
        // occurrence.
        for (String shown : Screens.visibleTexts(screen)) {
            if (shown.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static int position(List<team.uplink.app.model.objects.Group> groups, String topic) {
        for (int i = 0; i < groups.size(); i++) {
            if (topic.equals(groups.get(i).getTopic())) {
                return i;
            }
        }
        // Fails with the topic as its message when the group is not in the list.
        throw new AssertionError(topic);
    }

    /** a tap on a row of a list, as a finger gives it */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Measuring and laying out at 1080 by 1920 makes the layout manager create the row views;
        // without this, findViewByPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        android.view.View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        // Aims at the row's centre in list coordinates; for example, a row spanning 0 to 200
        // vertically gets y = 100.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, make up a single tap.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private boolean waitFor(BooleanSupplier condition) {
        // Polls through AppHost for at most 20 seconds; callers assert the returned boolean.
        return AppHost.waitFor(mApp, condition, 20000);
    }
}
