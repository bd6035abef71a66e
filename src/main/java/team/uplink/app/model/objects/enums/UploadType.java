package team.uplink.app.model.objects.enums;

/**
 * What an upload is for; passed to the cancel-upload intent as its int value.
 */
public enum UploadType {
    USER_PROFILE(0), GROUP_PROFILE(1), CHAT_MESSAGE(2), DATA(3);

    private final int mValue;

    UploadType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give CHAT_MESSAGE.
     */
    public static UploadType fromInteger(int value) {
        for (UploadType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return CHAT_MESSAGE;
    }
}
