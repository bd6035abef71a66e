package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;

import java.nio.charset.StandardCharsets;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Steps of the news tests: a logged-in user connected to the broker, the news of the user's tags
 * loaded from the server stand-in, and the rows a news list shows.
 */
public final class NewsSteps {

    /** the newest-first bound the app asks the first page of news with */
    public static final long NEWEST = 4102358400000000L;

    private NewsSteps() {
    }

    /** Logs the user in as a finished login leaves it and waits for the broker connection. */
    public static void login(MyApplication application, String userId, String password) {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHost.install(application);
        MyUserManager.getInstance().setUserId(userId);
        MyUserManager.getInstance().setToken(password);
        MyUserManager.getInstance().setLoggedIn(true);
        application.onMoveToForeground();
        MqttServiceDelegate.startService(application);
        assertTrue(AppHost.waitFor(application, () -> MyUserManager.getInstance().isConnected(), 20000));
    }

    /** Asks the server for the newest news, as the login does, and waits until the topic is stored. */
    public static void loadNews(MyApplication application, String topic) {
        loadNews(application, topic, NEWEST);
    }

    /** Asks the server for a page of news older than the time (seconds) and waits until the topic is stored. */
    public static void loadNews(MyApplication application, String topic, long olderThan) {
        NewsManager.getNews(null, olderThan, null);
        assertTrue(AppHost.waitFor(application, () -> DbManager.getInstance().getNewsWithTopic(topic) != null, 20000));
    }

    /**
     * Publishes a news item of the admin david to the tag through the stand-in's own request
     * (b/m/v1/admin_news_publish), sent from another device of his (a plain MQTT client, so the app
     * may be in the background), and waits until the app has stored its push; the title gets a
     * unique suffix so each run has an item of its own.
     */
    public static News publishNews(MyApplication application, String tag, String type, String title, String text)
            throws Exception {
        String unique = title + " " + System.nanoTime();
        JsonObject body = new JsonObject();
        body.addProperty("t", unique);
        body.addProperty("x", text);
        body.addProperty("ty", type);
        JsonArray tags = new JsonArray();
        tags.add(tag);
        body.add("g", tags);
        MqttClient admin = NotificationSteps.client("david", "david-pass-4", "news-" + System.nanoTime());
        try {
            admin.publish("b/m/v1/admin_news_publish", body.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } finally {
            admin.disconnect();
            admin.close();
        }
        News[] found = new News[1];
        assertTrue(AppHost.waitFor(application, () -> (found[0] = find(unique)) != null, 20000));
        return found[0];
    }

    private static News find(String title) {
        for (News news : DbManager.getInstance().queryNews(title)) {
            if (title.equals(news.getTitle())) {
                return news;
            }
        }
        return null;
    }

    /** The row of a news list that shows the title, or null. */
    public static View row(Activity activity, int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.visibleTexts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
