package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Replaces the user's password; answered by a ChangePasswordResponse.
 */
public class ChangePasswordMessage extends BaseIdMessage {

    @SerializedName("o")
    private String mOldPassword;

    @SerializedName("n")
    private String mNewPassword;

    public ChangePasswordMessage(String oldPassword, String newPassword, long id) {
        super(id);

        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }
}
