package team.uplink.app.model.manager.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * A news list as the server sends it, read by NewsManager into the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    private static String envelope(String payload) {
        return "{\"t\":1,\"c\":\"server\",\"u\":\"server\",\"b\":\"server\",\"i\":\"1\",\"m\":" + payload + "}";
    }

    @Test
    public void serverNewsListIsStoredAsNews() {
        NewsManager.handleGetNews(envelope("{\"mt\":\"GET_NEWS\",\"sc\":0,\"ri\":-1,\"n\":[{"
                + "\"p\":\"g/n/7\",\"t\":\"Pool closed\",\"x\":\"On Monday\",\"y\":1700000000,"
                + "\"s\":\"anna\",\"d\":\"Anna A.\",\"g\":[],\"ty\":\"NEWS_TEXT\",\"r\":4,\"l\":2,\"c\":1,"
                + "\"u\":false,\"b\":true,\"o\":\"CONFIRM\"}]}"));

        News news = DbManager.getInstance().getNewsWithTopic("g/n/7");
        assertEquals("Pool closed", news.getTitle());
        assertEquals("On Monday", news.getText());
        assertEquals(MessageType.NEWS_TEXT, news.getType());
        assertEquals(1700000000L, (long) news.getTimestamp());
        assertEquals("anna", news.getCreator());
        assertEquals(4, news.getReadCount());
        assertEquals(2, news.getLikesCount());
        assertEquals(1, news.getCommentsCount());
        assertTrue(news.isBoardActive());
        assertEquals(NewsConfirmationType.CONFIRM, news.getConfirmationType());
        assertFalse(news.isConfirmed());
    }

    @Test
    public void refusedNewsListStoresNothing() {
        NewsManager.handleGetNews(envelope("{\"mt\":\"GET_NEWS\",\"sc\":1,\"ri\":-1,\"n\":[{\"p\":\"g/n/8\",\"t\":\"x\"}]}"));

        assertNull(DbManager.getInstance().getNewsWithTopic("g/n/8"));
    }
}
