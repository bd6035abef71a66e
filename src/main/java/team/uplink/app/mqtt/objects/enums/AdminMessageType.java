package team.uplink.app.mqtt.objects.enums;

/**
 * What an admin chat message reports; stored in a_c_m_msg_type as its int value.
 */
public enum AdminMessageType {
    GROUP_CREATED(0), GROUP_UPDATED(1), USER_ADDED(2), USER_REMOVED(3);

    private final int mValue;

    AdminMessageType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give GROUP_CREATED.
     */
    public static AdminMessageType fromInteger(int value) {
        for (AdminMessageType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return GROUP_CREATED;
    }
}
