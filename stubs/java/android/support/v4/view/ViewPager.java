/*
 * Stand-in for the support library's android.support.v4.view.ViewPager (com.android.support,
 * which Maven Central does not serve), as emoji 0.6.0's EmojiPopup uses it: the AndroidX
 * ViewPager under the old name.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The AndroidX ViewPager, taking the old adapter and listener types.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public interface OnPageChangeListener extends androidx.viewpager.widget.ViewPager.OnPageChangeListener {
    }

    public interface PageTransformer extends androidx.viewpager.widget.ViewPager.PageTransformer {
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, transformer);
    }
}
