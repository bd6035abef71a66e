/*
 * Holds one user as a Gson-mapped object. Id, names, position, department and site tags, role,
 * last-active time and state are written under single-letter keys, while type, image timestamp,
 * the typing flag and the typing timestamp are transient and live only in memory. The two shorter
 * constructors forward to the full one, filling lastActive with -1 and, in the one without a state
 * argument, the state with AVAILABLE. Equality and hashing use the id alone, whereas compareTo
 * sorts by surname, then forename, with missing names last.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;

public class User implements Comparable<User> {
    @SerializedName("i")
    private String mId;

    @SerializedName("n")
    private String mName;

    @SerializedName("f")
    private String mForename;

    @SerializedName("s")
    private String mSurname;

    @SerializedName("b")
    private long mDateOfBirth;

    @SerializedName("g")
    private Gender mGender;

    @SerializedName("p")
    private String mPosition;

    @SerializedName("d")
    private Tag mDepartment;

    @SerializedName("x")
    private Tag mSite;

    @SerializedName("t")
    private List<Tag> mTags;

    /**
     * Transient: Gson skips it, as it does the other transient fields below, so it is never part
     * of the JSON form.
     */
    private transient UserType mType;

    private transient long mImageTimestamp;

    @SerializedName("r")
    private UserRole mRole;

    @SerializedName("a")
    private long mLastActive;

    /**
     * Transient typing state, changed only through setTyping and setLastTypingTimestamp.
     */
    private transient boolean mIsTyping;

    private transient long mLastTypingTimestamp;

    @SerializedName("y")
    private UserState mState;

    /**
     * Forwards to the full constructor with lastActive -1 and the given state.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp, UserRole role, String forename, String surname, UserState state) {
        this(id, name, position, department, site, type, imageTimestamp, role, forename, surname, -1, state);
    }

    /**
     * Forwards to the full constructor with lastActive -1 and state AVAILABLE.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp, UserRole role, String forename, String surname) {
        this(id, name, position, department, site, type, imageTimestamp, role, forename, surname, -1, UserState.AVAILABLE);
    }

    /**
     * No constructor assigns gender, date of birth or tags, so they stay null, 0 and null until
     * their setters run. Forename and surname come after role in the argument list, not next to
     * name.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp, UserRole role, String forename, String surname, long lastActive, UserState state) {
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
        mLastActive = lastActive;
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

    public Tag getDepartment() {
        return mDepartment;
    }

    public void setDepartment(Tag department) {
        mDepartment = department;
    }

    public Tag getSite() {
        return mSite;
    }

    public void setSite(Tag site) {
        mSite = site;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(List<Tag> tags) {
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
        this.mForename = forename;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        this.mSurname = surname;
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

    public long getLastActive() {
        return mLastActive;
    }

    public void setLastActive(long lastActive) {
        mLastActive = lastActive;
    }

    public boolean isTyping() {
        return mIsTyping;
    }

    public void setTyping(boolean typing) {
        mIsTyping = typing;
    }

    public long getLastTypingTimestamp() {
        return mLastTypingTimestamp;
    }

    public void setLastTypingTimestamp(long lastTypingTimestamp) {
        mLastTypingTimestamp = lastTypingTimestamp;
    }

    public UserState getState() {
        return mState;
    }

    public void setState(UserState state) {
        mState = state;
    }

    /**
     * Orders by surname, then forename, with a null name placed after any non-null one.
     * String.compareTo is case-sensitive, so "berg" sorts after "Zeta". Ids play no part, so two
     * users with the same names compare as 0 even when their ids differ.
     */
    @Override
    public int compareTo(User another) {
        // Both surnames are missing, so forenames alone decide; if both forenames are missing too,
        // the result is 0.
        if(mSurname == null && another.getSurname() == null) {
            if(mForename == null && another.getForename() == null) {
                return 0;
            } else if (mForename == null) {
                return 1;
            } else if (another.getForename() == null) {
                return -1;
            }
            return mForename.compareTo(another.getForename());
        } else if (mSurname == null) {
            return 1;
        } else if (another.getSurname() == null) {
            return -1;
        }
        // Both surnames are present, so their comparison decides unless they are equal. For
        // example, Berg against Cole is negative whatever the forenames are.
        int st = mSurname.compareTo(another.getSurname());
        // Same surname: the forename rules repeat, so Berg, Ann comes before Berg, Carl, and a
        // Berg with no forename comes after both.
        if (st == 0) {
            if(mForename == null && another.getForename() == null) {
                return 0;
            } else if (mForename == null) {
                return 1;
            } else if (another.getForename() == null) {
                return -1;
            }
            return mForename.compareTo(another.getForename());
        } else {
            return st;
        }
    }

    /**
     * Two users are equal exactly when their ids are equal. Throws NullPointerException when this
     * id is null; null and non-User arguments are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) return false;
        return mId.equals(((User) o).getId());
    }

    /**
     * Throws NullPointerException when the id is null, the same case in which equals throws.
     * Calling setId on a user already stored in a hash-based collection leaves it filed under its
     * old hash.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }

}
