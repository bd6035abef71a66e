package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stores the parts of the user's configuration that are given (notification settings, office
 * time) and asks for the parts named in "q"; answered by a UserConfigResponse.
 */
public class UserConfigMessage {

    @SerializedName("n")
    private JsonElement mNotifications;

    @SerializedName("o")
    private JsonElement mOfficeTime;

    /**
     * Keys of the parts asked for: "n" notification settings, "a" anonymity pin, "o" office time,
     * "s" suggestions token, "m" latest messages check, "l" custom links.
     */
    @SerializedName("q")
    private List<String> mParts;

    public UserConfigMessage(JsonElement notifications, JsonElement officeTime, List<String> parts) {
        mNotifications = notifications;
        mOfficeTime = officeTime;
        mParts = parts;
    }
}
