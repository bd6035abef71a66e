/*
 * Stand-in for com.aurelhubert:ahbottomnavigation (AHBottomNavigationItem). The versions Maven
 * Central serves (up to 2.2.0) need the old com.android.support libraries, which it does not serve.
 */
package com.aurelhubert.ahbottomnavigation;

/**
 * One tab of the bottom navigation: title, icon and the bar colour while it is selected.
 */
public class AHBottomNavigationItem {

    final int mTitleRes;
    final int mDrawableRes;
    final int mColorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        mTitleRes = titleRes;
        mDrawableRes = drawableRes;
        mColorRes = colorRes;
    }
}
