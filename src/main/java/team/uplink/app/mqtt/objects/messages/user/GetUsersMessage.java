package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the company's users, only those holding the tag when one is given (null: all users);
 * answered by a UsersResponse.
 */
public class GetUsersMessage {

    @SerializedName("g")
    private String mTag;

    public GetUsersMessage(String tag) {
        mTag = tag;
    }
}
