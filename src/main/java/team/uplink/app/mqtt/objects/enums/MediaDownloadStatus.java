package team.uplink.app.mqtt.objects.enums;

/**
 * Local transfer state of a media file; stored as its int value.
 */
public enum MediaDownloadStatus {
    NOT_DOWNLOADED(0), DOWNLOADING(1), DOWNLOADED(2), UPLOADING(3), TRANSMISSION_FAILED(4), UPLOADED(5), NOT_UPLOADED(6);

    private final int mValue;

    MediaDownloadStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values give NOT_DOWNLOADED.
     */
    public static MediaDownloadStatus fromInteger(int value) {
        for (MediaDownloadStatus type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return NOT_DOWNLOADED;
    }
}
