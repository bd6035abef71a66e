/*
 * Maps each reason to a fixed int and back, so 1 gives INAPPROPRIATE while any value other than 0
 * or 1, such as -1, gives SPAM.
 */
package team.uplink.app.model.objects.enums;

/**
 * Reason given when reporting a user.
 */
public enum UserCrime {
    SPAM(0), INAPPROPRIATE(1);

    private final int mValue;

    UserCrime(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give SPAM.
     */
    public static UserCrime fromInteger(int value) {
        for (UserCrime type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return SPAM;
    }
}
