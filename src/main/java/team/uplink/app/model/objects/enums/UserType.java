package team.uplink.app.model.objects.enums;

/**
 * Local classification of a user; stored in userstype as its int value.
 */
public enum UserType {
    USER(0), BLOCKED(1);

    private final int mValue;

    UserType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give USER.
     */
    public static UserType fromInteger(int value) {
        for (UserType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return USER;
    }
}
