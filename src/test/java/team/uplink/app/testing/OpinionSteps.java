package team.uplink.app.testing;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.BaseOpinion;

/**
 * Steps of the poll tests: polls an admin publishes through the server stand-in's own request
 * (b/m/v1/admin_opinion_publish).
 */
public final class OpinionSteps {

    private OpinionSteps() {
    }

    /**
     * Publishes a new poll of the logged-in admin to the tag and waits until its push is stored;
     * the question gets a unique suffix so each run has a poll of its own.
     */
    public static BaseOpinion publishPoll(MyApplication application, String tag, String type, String question,
                                          String... options) {
        String unique = question + " " + System.nanoTime();
        JsonObject body = new JsonObject();
        body.addProperty("t", unique);
        body.addProperty("q", type);
        JsonArray texts = new JsonArray();
        for (String option : options) {
            texts.add(option);
        }
        body.add("o", texts);
        JsonArray tags = new JsonArray();
        tags.add(tag);
        body.add("g", tags);
        MyMessageManager.send(null, "b/m/v1/admin_opinion_publish", body.toString().getBytes(StandardCharsets.UTF_8), false, 1);
        BaseOpinion[] found = new BaseOpinion[1];
        assertTrue(AppHost.waitFor(application, () -> (found[0] = find(unique)) != null, 20000));
        return found[0];
    }

    private static BaseOpinion find(String title) {
        for (BaseOpinion opinion : DbManager.getInstance().getOpinions(Long.MAX_VALUE, 0)) {
            if (title.equals(opinion.getTitle())) {
                return opinion;
            }
        }
        return null;
    }
}
