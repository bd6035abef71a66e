package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the profile of a user; answered by a UserProfileResponse.
 */
public class GetUserProfileMessage {

    @SerializedName("i")
    private String mUserId;

    public GetUserProfileMessage(String userId) {
        mUserId = userId;
    }
}
