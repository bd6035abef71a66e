package team.uplink.app.mqtt.objects.enums;

/**
 * Kind of a group; stored in group_type as its int value. The topic prefix tells the kind too (GroupsHelper.getGroupType).
 */
public enum GroupType {
    ONE_ON_ONE(0), USER(1), TAG(2), PEER(3), NEWS(4), OPINION(5), APPLICATION(6);

    private final int mValue;

    GroupType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give USER.
     */
    public static GroupType fromInteger(int value) {
        for (GroupType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return USER;
    }
}
