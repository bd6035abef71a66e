/*
 * Stand-in for the support library's android.support.v7.widget.AppCompatImageView
 * (com.android.support, which Maven Central does not serve), the base of emoji 0.6.0's
 * EmojiImageView: the AndroidX AppCompatImageView under the old name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The AndroidX AppCompatImageView.
 */
public class AppCompatImageView extends androidx.appcompat.widget.AppCompatImageView {

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
