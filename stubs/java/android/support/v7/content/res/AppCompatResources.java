/*
 * Stand-in for the support library's android.support.v7.content.res.AppCompatResources
 * (com.android.support, which Maven Central does not serve), with the one method emoji 0.6.0 calls.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Hands over to AndroidX's AppCompatResources.
 */
public class AppCompatResources {

    public static Drawable getDrawable(Context context, int resId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }
}
