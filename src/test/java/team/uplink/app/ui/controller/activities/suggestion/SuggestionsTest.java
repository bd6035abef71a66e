/*
 * Checks the suggestion flow with a test user: creating one on its screen, finding it in the list,
 * chatting on it, paging a long chat, and refusing a suggestion that has no title. The @Before
 * method logs in by setting the user manager's fields directly and starting the MQTT service, then
 * waits until the connection is up. Titles and texts carry nanoTime so they stay unique among
 * suggestions left by earlier runs. create() and store() prepare the data, and indexOf() finds a
 * title's row in the list's adapter.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.adapters.suggestion.SuggestionsAdapter;

/**
 * Suggestions: made on their screen under the user's suggestions token, listed from the server
 * stand-in's answer and discussed in their chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    private MyApplication mApplication;

    @Before
    public void logIn() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApplication);
        // The credentials and logged-in flag are set before the service starts, because the
        // service connects using them.
        MyUserManager.getInstance().setUserId("david");
        MyUserManager.getInstance().setToken("david-pass-4");
        MyUserManager.getInstance().setLoggedIn(true);
        // The app is moved to the foreground before the service starts, and the wait below
        // requires the connected flag to be set.
        mApplication.onMoveToForeground();
        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void createdSuggestionIsListed() {
        String title = "Coffee machine " + System.nanoTime();
        create(title);

        SuggestionsActivity list = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        RecyclerView recyclerView = list.findViewById(R.id.suggestions_rv);
        // indexOf returns -1 until the row with this title is in the adapter.
        assertTrue(AppHost.waitFor(mApplication, () -> indexOf(recyclerView, title) >= 0, 20000));
    }

    /** A message in the chat of a suggestion, opened from its row, comes back from the server as sent and is shown as the own. */
    @Test
    public void messageOnASuggestionIsConfirmed() {
        String title = "Bike racks " + System.nanoTime();
        create(title);
        ActivityController<SuggestionsActivity> list = Robolectric.buildActivity(SuggestionsActivity.class).setup();
        RecyclerView recyclerView = list.get().findViewById(R.id.suggestions_rv);
        assertTrue(AppHost.waitFor(mApplication, () -> indexOf(recyclerView, title) >= 0, 20000));
        recyclerView.findViewHolderForAdapterPosition(indexOf(recyclerView, title)).itemView.performClick();
        ActivityController<SuggestionMessagingActivity> chat = Screens.startNext(mApplication, SuggestionMessagingActivity.class, list);

        String text = "Next to the staff entrance? " + System.nanoTime();
        ((EditText) chat.get().findViewById(R.id.message_prompt_et)).setText(text);
        chat.get().findViewById(R.id.message_prompt_enter).performClick();
        // The suggestion's topic is taken from the adapter so its messages can be queried in the
        // chat database.
        String topic = ((SuggestionsAdapter) recyclerView.getAdapter()).getSuggestion(indexOf(recyclerView, title)).getTopic();
        // Passes only once the sent text is stored with DELIVERED status, that is, after the
        // server has answered.
        assertTrue(AppHost.waitFor(mApplication, () -> DbChatsManager.getMessagesFromTopic(topic, 0, false).stream()
                .anyMatch(m -> text.equals(m.getText()) && m.getStatus() == MessageStatus.DELIVERED), 20000));
        assertTrue(Screens.visibleTexts(chat.get()).toString().contains(text));
        // The message must not be marked as forwarded.
        assertFalse(Screens.visibleTexts(chat.get()).contains(chat.get().getString(R.string.screens_forwarded_from)));
        // the author's own message, once (the echo replaced the pending copy): on the right, though the server sends it anonymous
        assertEquals(1, DbChatsManager.getMessagesFromTopic(topic, 0, false).stream().filter(m -> text.equals(m.getText())).count());
        RecyclerView rows = chat.get().findViewById(R.id.messenger_recycler_view);
        // The first visible row holding the text decides: it passes only if that row has the
        // right-hand card used for the user's own messages.
        assertTrue(AppHost.waitFor(mApplication, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (Screens.visibleTexts(rows.getChildAt(i)).toString().contains(text)) {
                    return rows.getChildAt(i).findViewById(R.id.message_right_card) != null;
                }
            }
            return false;
        }, 20000));
    }

    /** A chat of more than one page shows every stored message, also of those that came while it was away. */
    @Test
    public void longChatShowsEveryStoredMessage() {
        String title = "Lockers " + System.nanoTime();
        create(title);
        ActivityController<SuggestionsActivity> list = Robolectric.buildActivity(SuggestionsActivity.class).setup();
        RecyclerView recyclerView = list.get().findViewById(R.id.suggestions_rv);
        assertTrue(AppHost.waitFor(mApplication, () -> indexOf(recyclerView, title) >= 0, 20000));
        String topic = ((SuggestionsAdapter) recyclerView.getAdapter()).getSuggestion(indexOf(recyclerView, title)).getTopic();
        // Times are in microseconds (milliseconds times 1000), and store() spaces its messages one
        // apart from this value.
        long start = System.currentTimeMillis() * 1000;
        store(topic, start, 51);
        recyclerView.findViewHolderForAdapterPosition(indexOf(recyclerView, title)).itemView.performClick();
        ActivityController<SuggestionMessagingActivity> chat = Screens.startNext(mApplication, SuggestionMessagingActivity.class, list);
        RecyclerView rows = chat.get().findViewById(R.id.messenger_recycler_view);
        // the stored messages and the suggestion itself
        assertEquals(52, rows.getAdapter().getItemCount());

        chat.pause();
        // The second batch runs from start+100 to start+150, after the first batch's start to
        // start+50, so there is no overlap; after resume the count is 52 + 51 = 103.
        store(topic, start + 100, 51);
        chat.resume();
        assertEquals(103, rows.getAdapter().getItemCount());
    }

    @Test
    public void emptyTitleIsRefused() {
        CreateSuggestionActivity create = Robolectric.buildActivity(CreateSuggestionActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.text_et)).setText("No title given");
        create.findViewById(R.id.done_layout).performClick();

        // waitFor must give false, meaning the screen was still open after 2000, and nothing may
        // be stored.
        assertFalse(AppHost.waitFor(mApplication, create::isFinishing, 2000));
        assertTrue(DbManager.getInstance().getSuggestions().isEmpty());
    }

    /** Makes a suggestion on its screen. */
    private void create(String title) {
        // Fills in title and text, presses done, and treats the screen finishing as the sign that
        // the suggestion was accepted.
        CreateSuggestionActivity create = Robolectric.buildActivity(CreateSuggestionActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.title_et)).setText(title);
        ((EditText) create.findViewById(R.id.text_et)).setText("One more on the second floor, please.");
        create.findViewById(R.id.done_layout).performClick();
        assertTrue(AppHost.waitFor(mApplication, create::isFinishing, 20000));
    }

    /** Stores messages of david's in the chat, one µs apart from the given time on. */
    private static void store(String topic, long from, int count) {
        // Ids take the form note-<from>-<i>, so two batches with different start times never
        // collide; each message is stamped from+i and carries the user's client id, so it counts
        // as the user's own.
        for (int i = 0; i < count; i++) {
            DbChatsManager.insertMessage(new TextMessage("note-" + from + "-" + i, MyUserManager.getInstance().getClientId(),
                    "david", "David Meyer", topic, from + i, "Note " + i, MessageStatus.DELIVERED, 0, null, null));
        }
    }

    private static int indexOf(RecyclerView recyclerView, String title) {
        // The null check sits in the loop condition, so a list without an adapter yields -1, the
        // same result as a missing title.
        SuggestionsAdapter adapter = (SuggestionsAdapter) recyclerView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getSuggestion(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }
}
