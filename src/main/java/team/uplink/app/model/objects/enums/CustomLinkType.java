package team.uplink.app.model.objects.enums;

/**
 * Kind of a custom link shown on the overview; stored and sent as its int value.
 */
public enum CustomLinkType {
    WEB(0), APP(1), MAIL(2), PHONE(3);

    private final int mValue;

    CustomLinkType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give WEB.
     */
    public static CustomLinkType fromInteger(int value) {
        for (CustomLinkType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return WEB;
    }
}
