/*
 * Carries one user's profile as JSON, with Gson mapping each field to a short key through
 * @SerializedName. User type and image timestamp are transient and stay local. The constructor
 * fills most fields; gender, date of birth and tags are not among its parameters and are set
 * through setters or by Gson. Sorting reads the surname while equals and hashCode read the id, so
 * distinct users who share a surname compare as 0.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;

public class UserIf implements Comparable<UserIf> {

    @SerializedName("i")
    private String mId;
    @SerializedName("n")
    private String mName;
    @SerializedName("f")
    private String mForename;
    @SerializedName("s")
    private String mSurname;
    @SerializedName("p")
    private String mPosition;
    @SerializedName("d")
    private String mDepartment;
    @SerializedName("x")
    private String mSite;
    @SerializedName("g")
    private Gender mGender;
    /**
     * A primitive long, so it has no null state. It stays 0 until a setter or Gson assigns it.
     */
    @SerializedName("b")
    private long mDateOfBirth;
    @SerializedName("t")
    private List<String> mTags;
    /**
     * Transient, like the next field, so Gson skips both. They keep whatever the constructor or
     * setters put there and are lost in a JSON round trip.
     */
    private transient UserType mType;
    private transient long mImageTimestamp;
    @SerializedName("r")
    private UserRole mRole;
    /**
     * Held as a Gson JsonObject, so arbitrary custom fields pass through as a nested JSON object
     * under key "z" without a fixed class.
     */
    @SerializedName("z")
    private JsonObject mCustomFieldsJson;
    @SerializedName("y")
    private UserState mState;

    /**
     * The argument order differs from the field order: forename and surname come after role, near
     * the end. Every argument is stored as given, including null.
     */
    public UserIf(String id, String name, String position, String department, String site, UserType type,
                  long imageTimestamp, UserRole role, String forename, String surname, JsonObject customFieldsJson, UserState state) {
        mId = id;
        mName = name;
        mForename = forename;
        mSurname = surname;
        mPosition = position;
        mDepartment = department;
        mSite = site;
        mType = type;
        mImageTimestamp = imageTimestamp;
        mRole = role;
        mCustomFieldsJson = customFieldsJson;
        mState = state;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Gender getGender() {
        return mGender;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public long getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        mDepartment = department;
    }

    public String getSite() {
        return mSite;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getForename() {
        return mForename;
    }

    public void setForename(String forename) {
        mForename = forename;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        mSurname = surname;
    }

    public UserType getType() {
        return mType;
    }

    public void setType(UserType type) {
        mType = type;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    public UserRole getRole() {
        return mRole;
    }

    public void setRole(UserRole role) {
        mRole = role;
    }

    public JsonObject getCustomFieldsJson() {
        return mCustomFieldsJson;
    }

    public void setCustomFieldsJson(JsonObject customFieldsJson) {
        mCustomFieldsJson = customFieldsJson;
    }

    public UserState getState() {
        return mState;
    }

    public void setState(UserState state) {
        mState = state;
    }

    @Override
    public int compareTo(UserIf ui) {
        // Plain String.compareTo on surnames, which is case-sensitive by UTF-16 code. "Zimmer"
        // sorts before "adler" because 'Z' is 90 and 'a' is 97. A null surname on this side throws
        // NullPointerException.
        return mSurname.compareTo(ui.getSurname());
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or a non-UserIf object. This id must be non-null.
        if (!(obj instanceof UserIf)) {
            return false;
        }
        return mId.equals (((UserIf)obj).getId());
    }

    @Override
    public int hashCode() {
        // Uses only the id, consistent with equals, so users with equal ids share a hash. A null
        // id throws here just as it does in equals.
        return mId.hashCode();
    }
}
