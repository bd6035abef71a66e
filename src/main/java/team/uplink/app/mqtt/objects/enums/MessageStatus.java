package team.uplink.app.mqtt.objects.enums;

/**
 * Delivery state of a chat message; stored as its int value.
 */
public enum MessageStatus {
    PENDING(0), SIGNED(1), SEALED(2), DELIVERED(3);

    private final int mValue;

    MessageStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give PENDING.
     */
    public static MessageStatus fromInteger(int value) {
        for (MessageStatus type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return PENDING;
    }
}
