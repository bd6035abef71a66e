package team.uplink.app.model.objects.enums;

/**
 * Type of a media object; stored as its int value, sent by Gson under its name.
 */
public enum MediaType {
    IMAGE(0), VIDEO(1), FILE(2);

    private final int mValue;

    MediaType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give IMAGE.
     */
    public static MediaType fromInteger(int value) {
        for (MediaType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return IMAGE;
    }
}
