/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat (com.android.support,
 * which Maven Central does not serve), with the one method emoji 0.6.0 calls.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Hands over to AndroidX's ContextCompat.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
