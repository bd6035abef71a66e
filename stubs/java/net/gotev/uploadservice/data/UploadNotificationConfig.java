/*
 * Stand-in for net.gotev:uploadservice 4.x (data.UploadNotificationConfig), not served by Maven
 * Central. The notification settings of one upload.
 */
package net.gotev.uploadservice.data;

/**
 * Notification channel and the per-state notification looks of one upload.
 */
public class UploadNotificationConfig {

    public final String mNotificationChannelId;
    public final boolean mRingToneEnabled;
    public final UploadNotificationStatusConfig mProgress;
    public final UploadNotificationStatusConfig mSuccess;
    public final UploadNotificationStatusConfig mError;
    public final UploadNotificationStatusConfig mCancelled;

    public UploadNotificationConfig(String notificationChannelId, boolean ringToneEnabled,
                                    UploadNotificationStatusConfig progress,
                                    UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error,
                                    UploadNotificationStatusConfig cancelled) {
        mNotificationChannelId = notificationChannelId;
        mRingToneEnabled = ringToneEnabled;
        mProgress = progress;
        mSuccess = success;
        mError = error;
        mCancelled = cancelled;
    }
}
