/*
 * Stand-in for the support library's android.support.v4.view.PagerAdapter (com.android.support,
 * which Maven Central does not serve), as emoji 0.6.0 uses it: the AndroidX PagerAdapter under
 * the old name.
 */
package android.support.v4.view;

/**
 * The AndroidX PagerAdapter.
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
