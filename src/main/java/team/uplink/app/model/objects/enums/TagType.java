package team.uplink.app.model.objects.enums;

/**
 * Kind of a tag; stored in tags_tag_type as its int value (0 is the column default).
 */
public enum TagType {
    DEFAULT(0), DEPARTMENT(1), SITE(2), SELECTABLE(3);

    private final int mValue;

    TagType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give DEFAULT.
     */
    public static TagType fromInteger(int value) {
        for (TagType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return DEFAULT;
    }
}
