package team.uplink.app.model.objects.enums;

/**
 * A user's gender; broadcast in intents as its int value.
 */
public enum Gender {
    UNKNOWN(0), MALE(1), FEMALE(2), DIVERSE(3);

    private final int mValue;

    Gender(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give UNKNOWN.
     */
    public static Gender fromInteger(int value) {
        for (Gender type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
