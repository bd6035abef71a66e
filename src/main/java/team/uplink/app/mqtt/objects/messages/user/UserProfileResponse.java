package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * A user's profile as the server sends it (type USER_PROFILE), under the keys UserIf uses plus the
 * contact data. Department, site and tags are given by id.
 */
public class UserProfileResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mUserId;

    @SerializedName("n")
    private String mDisplayName;

    @SerializedName("g")
    private Gender mGender;

    @SerializedName("b")
    private long mDateOfBirth;

    @SerializedName("p")
    private String mPosition;

    @SerializedName("d")
    private String mDepartmentId;

    @SerializedName("x")
    private String mSite;

    @SerializedName("t")
    private ArrayList<String> mTagIds;

    @SerializedName("a")
    private long mLastActive;

    @SerializedName("ph")
    private String mPhoneNumber;

    @SerializedName("ma")
    private String mMailAddress;

    @SerializedName("z")
    private Map<String, String> mCustomFields;

    @SerializedName("y")
    private UserState mState;

    public UserProfileResponse(String userId, String displayName, Gender gender, long dateOfBirth, String position,
                               String departmentId, String site, ArrayList<String> tagIds, long lastActive,
                               String phoneNumber, String mailAddress, Map<String, String> customFields,
                               UserState state, StatusCode statusCode, long id) {
        super(MessageType.USER_PROFILE, statusCode, id);
        mUserId = userId;
        mDisplayName = displayName;
        mGender = gender;
        mDateOfBirth = dateOfBirth;
        mPosition = position;
        mDepartmentId = departmentId;
        mSite = site;
        mTagIds = tagIds;
        mLastActive = lastActive;
        mPhoneNumber = phoneNumber;
        mMailAddress = mailAddress;
        mCustomFields = customFields;
        mState = state;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Gender getGender() {
        return mGender;
    }

    public long getDateOfBirth() {
        return mDateOfBirth;
    }

    public String getPosition() {
        return mPosition;
    }

    public String getDepartmentId() {
        return mDepartmentId;
    }

    public String getSite() {
        return mSite;
    }

    public ArrayList<String> getTagIds() {
        return mTagIds;
    }

    public long getLastActive() {
        return mLastActive;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getMailAddress() {
        return mMailAddress;
    }

    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    public UserState getState() {
        return mState;
    }
}
