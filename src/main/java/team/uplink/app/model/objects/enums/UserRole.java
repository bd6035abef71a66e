package team.uplink.app.model.objects.enums;

/**
 * Role of a user; stored in user_role as its int value.
 */
public enum UserRole {
    USER(0), ADMIN(1);

    private final int mValue;

    UserRole(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give USER.
     */
    public static UserRole fromInteger(int value) {
        for (UserRole type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return USER;
    }
}
