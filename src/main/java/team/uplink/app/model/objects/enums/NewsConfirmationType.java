package team.uplink.app.model.objects.enums;

/**
 * How a news item asks to be acknowledged: not at all, by confirming it or by registering for it.
 */
public enum NewsConfirmationType {
    NONE(0), CONFIRM(1), REGISTER(2);

    private final int mValue;

    NewsConfirmationType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give NONE.
     */
    public static NewsConfirmationType fromInteger(int value) {
        for (NewsConfirmationType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return NONE;
    }
}
