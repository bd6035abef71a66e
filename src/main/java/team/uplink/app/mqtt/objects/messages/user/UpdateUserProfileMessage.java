package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Changes the editable parts of the user's own profile (UserIf keys); answered by
 * UPDATE_USER_PROFILE with the status code only.
 */
public class UpdateUserProfileMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mPosition;

    @SerializedName("d")
    private String mDepartmentId;

    @SerializedName("ph")
    private String mPhoneNumber;

    @SerializedName("ma")
    private String mMailAddress;

    @SerializedName("y")
    private UserState mState;

    @SerializedName("t")
    private List<String> mTagIds;

    public UpdateUserProfileMessage(String position, String departmentId, String phoneNumber, String mailAddress,
                                    UserState state, List<String> tagIds, long id) {
        super(id);

        mPosition = position;
        mDepartmentId = departmentId;
        mPhoneNumber = phoneNumber;
        mMailAddress = mailAddress;
        mState = state;
        mTagIds = tagIds;
    }
}
