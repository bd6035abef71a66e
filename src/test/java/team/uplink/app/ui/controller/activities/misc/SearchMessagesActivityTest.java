package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;


import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NotificationSteps;
import team.uplink.app.testing.Screens;

/**
 * The message search: a message david writes to a user group of ben's is stored by ben's app and
 * found there by a word of its text.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMessagesActivityTest {

    private static final String TOPIC = "g/u/1";

    private final String mRun = UUID.randomUUID().toString().substring(0, 8);

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void searchFindsAStoredMessageByAWord() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationSteps.benWithHisGroups(app);

        // one message: two arriving at once would overlap their MSG_REC broadcasts, which Robolectric's
        // single manifest receiver cannot take
        String text = "Sauna " + mRun + " closes at ten, room \"" + mRun + "\" is ready";
        MqttClient david = NotificationSteps.client("david", "david-pass-4", mRun);
        try {
            david.publish(TOPIC, NotificationSteps.text(text), 1, false);
            assertTrue(AppHost.waitFor(app, () -> DbChatsManager.queryMessages(mRun).stream()
                    .anyMatch(message -> text.equals(message.getText())), 20000));
        } finally {
            david.disconnect();
            david.close();
        }

        SearchMessagesActivity search = Robolectric.buildActivity(SearchMessagesActivity.class,
                new Intent(app, SearchMessagesActivity.class)).setup().get();
        SearchView field = search.findViewById(R.id.messages_search_sv);
        field.setQuery(mRun + " closes", false);
        assertEquals(1, shown(search));
        assertTrue(shows(search, text));

        // a double quote in the query is a character to find, not the end of the pattern
        field.setQuery("\"" + mRun + "\"", false);
        assertEquals(1, shown(search));
        assertTrue(shows(search, text));

        field.setQuery("", false);
        assertEquals(0, shown(search));
    }

    private static boolean shows(SearchMessagesActivity search, String text) {
        return Screens.visibleTexts(search.findViewById(R.id.search_messages_recycler_view)).stream()
                .anyMatch(shown -> shown.contains(text));
    }

    /** the result rows, laid out as on a phone screen */
    private static int shown(SearchMessagesActivity search) {
        // a fixed-size list applies removed rows in a posted update
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = search.findViewById(R.id.search_messages_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildCount();
    }
}
