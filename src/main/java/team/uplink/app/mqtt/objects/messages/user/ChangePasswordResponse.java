package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a ChangePasswordMessage: a new token, valid as the broker password from now on.
 */
public class ChangePasswordResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("k")
    private String mToken;

    public ChangePasswordResponse(String token, StatusCode code, long id) {
        super(MessageType.CHANGE_PASSWORD, code, id);

        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
