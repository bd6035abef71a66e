/*
 * Stand-in for net.gotev:uploadservice 4.x (UploadServiceConfig), which Maven Central does not
 * serve (only 3.3, built on the old support libraries). Holds the settings the app gives at start.
 */
package net.gotev.uploadservice;

import android.app.Application;

/**
 * App-wide upload settings: the notification channel and the idle timeout of the upload worker.
 */
public final class UploadServiceConfig {

    private static String sDefaultNotificationChannel;
    private static int sIdleTimeoutSeconds = 10;

    private UploadServiceConfig() {
    }

    /**
     * Keeps the notification channel for all later uploads.
     *
     * @param context                    the application (each upload takes its own context)
     * @param defaultNotificationChannel id of the channel upload notifications go to
     * @param debug                      unused: this stand-in logs the same either way
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        sDefaultNotificationChannel = defaultNotificationChannel;
    }

    public static String getDefaultNotificationChannel() {
        return sDefaultNotificationChannel;
    }

    /**
     * How long the upload worker waits for a new upload before its thread ends.
     */
    public static void setIdleTimeoutSeconds(int seconds) {
        sIdleTimeoutSeconds = seconds;
    }

    public static int getIdleTimeoutSeconds() {
        return sIdleTimeoutSeconds;
    }
}
