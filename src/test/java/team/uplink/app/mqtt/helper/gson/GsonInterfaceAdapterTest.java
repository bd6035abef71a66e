package team.uplink.app.mqtt.helper.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.model.objects.enums.PollType;

/**
 * Polls as the server sends them: the poll type "q" decides whether a poll is read as a single- or a
 * multiple-choice poll, whose votes have different shapes.
 */
@RunWith(RobolectricTestRunner.class)
public class GsonInterfaceAdapterTest {

    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(BaseOpinionIf.class, new GsonInterfaceAdapter<BaseOpinionIf>())
            .create();

    @Test
    public void pollTypeChoosesTheOpinionClass() {
        List<BaseOpinionIf> polls = mGson.fromJson("["
                + "{\"p\":\"g/v/1\",\"t\":\"Spa hours\",\"q\":\"YES_NO\",\"v\":1,"
                + "\"o\":[{\"i\":0,\"t\":\"yes\",\"v\":3},{\"i\":1,\"t\":\"no\",\"v\":1}]},"
                + "{\"p\":\"g/v/2\",\"t\":\"Menu\",\"q\":\"MULTIPLE_CHOICE\",\"v\":[0,2],"
                + "\"o\":[{\"i\":0,\"t\":\"fish\",\"v\":2},{\"i\":1,\"t\":\"pasta\",\"v\":0},{\"i\":2,\"t\":\"salad\",\"v\":5}]}"
                + "]", new TypeToken<List<BaseOpinionIf>>() { }.getType());

        assertTrue(polls.get(0) instanceof OpinionIf);
        assertEquals(PollType.YES_NO, polls.get(0).getPollType());
        assertEquals(1, ((OpinionIf) polls.get(0)).getVote());
        assertEquals(2, polls.get(0).getPollOptions().size());

        assertTrue(polls.get(1) instanceof MultipleChoiceOpinionIf);
        assertEquals("Menu", polls.get(1).getTitle());
        assertEquals(Arrays.asList(0, 2), ((MultipleChoiceOpinionIf) polls.get(1)).getVote());
        assertEquals(3, polls.get(1).getPollOptions().size());
    }
}
