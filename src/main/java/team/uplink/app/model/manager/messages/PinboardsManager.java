package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.pinboard.MyPinboardsResponse;

/**
 * Requests about pinboards and the handlers of their responses.
 */
public class PinboardsManager {

    public static void getMyPinboards(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/pinboards_mine", "{}".getBytes(StandardCharsets.UTF_8), false, 2);
    }

    /**
     * Replaces the stored pinboards and broadcasts them as stored (with their tags).
     */
    public static void handleMyPinboards(String message) {
        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            MyPinboardsResponse response = g.fromJson(m, MyPinboardsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // pinboards the user no longer has go, with their tag matches
                for (Pinboard pinboard : DbManager.getInstance().getPinboards()) {
                    DbManager.getInstance().deletePinboard(pinboard.getId());
                }
                DbManager.getInstance().insertPinboardsIf(response.getPinboards());
                MessageBroadcaster.broadcastMyPinboards(g.toJson(DbManager.getInstance().getPinboards()));
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_PINBOARDS, e);
        }
    }
}
