package team.uplink.app.mqtt.objects.enums;

/**
 * Result of a request. The server sends it as its int value under "sc" (read by
 * StatusCodeDeserializer through fromInteger); NO_CONNECTION is only raised locally.
 */
public enum StatusCode {
    OK(0), UNKNOWN_ERROR(1), INVALID_PARAMS(2), NO_CONNECTION(3);

    private final int mValue;

    StatusCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give UNKNOWN_ERROR.
     */
    public static StatusCode fromInteger(int value) {
        for (StatusCode code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
