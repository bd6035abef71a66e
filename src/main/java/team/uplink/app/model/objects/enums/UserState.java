package team.uplink.app.model.objects.enums;

/**
 * Presence state of a user; stored in user_state as its int value.
 */
public enum UserState {
    AVAILABLE(0), ABSENT(1), BUSY(2);

    private final int mValue;

    UserState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give AVAILABLE.
     */
    public static UserState fromInteger(int value) {
        for (UserState type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return AVAILABLE;
    }
}
