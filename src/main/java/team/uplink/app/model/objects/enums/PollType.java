package team.uplink.app.model.objects.enums;

/**
 * Kind of an opinion poll; stored as its int value, sent by Gson under its name.
 */
public enum PollType {
    YES_NO(0), MULTI(1), RATING(2), MULTIPLE_CHOICE(3), OPEN(4);

    private final int mValue;

    PollType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give YES_NO.
     */
    public static PollType fromInteger(int value) {
        for (PollType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return YES_NO;
    }
}
