/*
 * Stand-in for net.gotev:uploadservice 4.x (data.UploadNotificationStatusConfig), not served by
 * Maven Central. What the upload notification shows in one state (progress, success, error,
 * cancelled).
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Look and behaviour of the upload notification in one upload state.
 */
public class UploadNotificationStatusConfig {

    public final String mTitle;
    public final String mMessage;
    public final int mIconResourceId;
    public final int mIconColor;
    public final Bitmap mLargeIcon;
    public final PendingIntent mClickIntent;
    public final ArrayList<UploadNotificationAction> mActions;
    public final boolean mClearOnAction;
    public final boolean mAutoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceId, int iconColor,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          ArrayList<UploadNotificationAction> actions, boolean clearOnAction) {
        this(title, message, iconResourceId, iconColor, largeIcon, clickIntent, actions, clearOnAction, false);
    }

    /**
     * @param clearOnAction whether tapping the notification or an action removes it
     * @param autoClear     whether the notification is removed once this state is reached
     */
    public UploadNotificationStatusConfig(String title, String message, int iconResourceId, int iconColor,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          ArrayList<UploadNotificationAction> actions, boolean clearOnAction,
                                          boolean autoClear) {
        mTitle = title;
        mMessage = message;
        mIconResourceId = iconResourceId;
        mIconColor = iconColor;
        mLargeIcon = largeIcon;
        mClickIntent = clickIntent;
        mActions = actions;
        mClearOnAction = clearOnAction;
        mAutoClear = autoClear;
    }
}
