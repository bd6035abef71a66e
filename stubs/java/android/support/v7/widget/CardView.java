/*
 * Stand-in for the support library's android.support.v7.widget.CardView (com.android.support,
 * which Maven Central does not serve), which emoji 0.6.0's variant popup layout names: the AndroidX
 * CardView under the old name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The AndroidX CardView.
 */
public class CardView extends androidx.cardview.widget.CardView {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
