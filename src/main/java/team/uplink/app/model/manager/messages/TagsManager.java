/*
 * Asks the server for the company's tags and the user's own tags and stores the answers. Both
 * requests send an empty JSON object. The two handlers differ only in their response class and
 * DbTagsManager call: full tag objects go to insertTags, the user's tag ids go to insertMyTags.
 * Listeners are told only the message type, not the data.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.tag.AllTagsResponse;
import team.uplink.app.mqtt.objects.messages.tag.MyTagsResponse;

/**
 * Requests for the company's tags and the user's own tags, and the handlers of their responses.
 * Both responses replace what is stored and are reported as minion responses.
 */
public class TagsManager {

    public static void getAllTags(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/tags_all", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    public static void getMyTags(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/tags_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    public static void handleAllTags(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        // Parsing runs before the try, so non-JSON input throws to the caller. A missing "m"
        // becomes a null response and is ignored.
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            AllTagsResponse response = g.fromJson(m, AllTagsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                DbTagsManager.insertTags(response.getTags());
                // Only the response type is broadcast; no tag data goes with it.
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALL_TAGS, e);
        }
    }

    public static void handleMyTags(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            MyTagsResponse response = g.fromJson(m, MyTagsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Only tag ids arrive in this answer, not tag objects.
                DbTagsManager.insertMyTags(response.getTagIds());
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_TAGS, e);
        }
    }
}
