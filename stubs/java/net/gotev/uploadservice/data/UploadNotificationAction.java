/*
 * Stand-in for net.gotev:uploadservice 4.x (data.UploadNotificationAction), not served by Maven
 * Central. A button shown on an upload notification.
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

/**
 * An action button of an upload notification.
 */
public class UploadNotificationAction {

    public final int mIcon;
    public final CharSequence mTitle;
    public final PendingIntent mIntent;

    public UploadNotificationAction(int icon, CharSequence title, PendingIntent intent) {
        mIcon = icon;
        mTitle = title;
        mIntent = intent;
    }
}
