/*
 * Maps each state to a fixed int and back; fromInteger scans the constants in order, so 1 gives
 * ACCEPTED and an unlisted value such as 5 gives PENDING.
 */
package team.uplink.app.model.objects.enums;

/**
 * Processing state of a suggestion.
 */
public enum SuggestionState {
    PENDING(0), ACCEPTED(1), DECLINED(2);

    private final int mValue;

    SuggestionState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give PENDING.
     */
    public static SuggestionState fromInteger(int value) {
        for (SuggestionState type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return PENDING;
    }
}
