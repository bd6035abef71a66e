package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetUsersMessage: the users asked for.
 */
public class UsersResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("u")
    private List<UserIf> mUsers;

    public UsersResponse(List<UserIf> users, StatusCode code, long id) {
        super(MessageType.USERS, code, id);

        mUsers = users;
    }

    public List<UserIf> getUsers() {
        return mUsers;
    }
}
