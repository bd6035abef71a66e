/*
 * Stand-in for com.aurelhubert:ahbottomnavigation (AHBottomNavigation). The versions Maven Central
 * serves (up to 2.2.0) need the old com.android.support libraries, which it does not serve. A row
 * of tabs, each an icon over a title with a count badge, that reports taps to its listener.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom bar of tabs.
 */
public class AHBottomNavigation extends LinearLayout {

    private final List<AHBottomNavigationItem> mItems = new ArrayList<>();
    private final List<TextView> mTitleViews = new ArrayList<>();
    private final List<TextView> mBadgeViews = new ArrayList<>();
    private int mCurrentItem;
    private int mDefaultBackgroundColor;
    private int mAccentColor = 0xFFFFFFFF;
    private boolean mColored;
    private int mNotificationBackgroundColor = 0xFFF44336;
    private int mNotificationTextColor = 0xFFFFFFFF;
    private OnTabSelectedListener mTabSelectedListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** When tab titles show. */
    public enum TitleState {
        ALWAYS_SHOW
    }

    /**
     * Called when a tab is tapped or set.
     */
    public interface OnTabSelectedListener {
        /**
         * @param wasSelected whether the tab was already the selected one
         * @return whether the selection is accepted
         */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    /**
     * Adds a tab at the end.
     */
    public void addItem(AHBottomNavigationItem item) {
        final int position = mItems.size();
        mItems.add(item);

        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(v -> setCurrentItem(position));

        TextView badge = new TextView(getContext());
        badge.setVisibility(GONE);
        badge.setTextSize(10);
        tab.addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(getContext());
        title.setText(item.mTitleRes);
        title.setGravity(Gravity.CENTER);
        title.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), item.mDrawableRes), null, null);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTitleViews.add(title);
        mBadgeViews.add(badge);
        updateColors();
    }

    public void setDefaultBackgroundColor(int color) {
        mDefaultBackgroundColor = color;
        updateColors();
    }

    public void setDefaultBackgroundResource(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * Whether the bar hides on scroll; this bar always stays in place, as the app asks.
     */
    public void setBehaviorTranslationEnabled(boolean enabled) {
    }

    /**
     * When titles show; this bar always shows them, the one state the app asks for.
     */
    public void setTitleState(TitleState titleState) {
    }

    /**
     * In colored mode the bar takes the selected tab's colour.
     */
    public void setColored(boolean colored) {
        mColored = colored;
        updateColors();
    }

    /**
     * Colour of the selected tab; the others show it half transparent.
     */
    public void setAccentColor(int color) {
        mAccentColor = color;
        updateColors();
    }

    public void setNotificationBackgroundColor(int color) {
        mNotificationBackgroundColor = color;
        updateColors();
    }

    public void setNotificationTextColor(int color) {
        mNotificationTextColor = color;
        updateColors();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mTabSelectedListener = listener;
    }

    /**
     * Shows a badge text on a tab; an empty text hides the badge.
     */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= mBadgeViews.size()) {
            Log.w("bottom navigation", "no item at position " + itemPosition);
            return;
        }
        TextView badge = mBadgeViews.get(itemPosition);
        badge.setText(title);
        badge.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Selects a tab and tells the listener, which may refuse the change.
     */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            Log.w("bottom navigation", "no item at position " + position);
            return;
        }
        if (position == mCurrentItem) {
            if (mTabSelectedListener != null) {
                mTabSelectedListener.onTabSelected(position, true);
            }
            return;
        }
        if (mTabSelectedListener != null && !mTabSelectedListener.onTabSelected(position, false)) {
            return;
        }
        mCurrentItem = position;
        updateColors();
    }

    private void updateColors() {
        if (mColored && mCurrentItem < mItems.size()) {
            setBackgroundColor(ContextCompat.getColor(getContext(), mItems.get(mCurrentItem).mColorRes));
        } else if (mDefaultBackgroundColor != 0) {
            setBackgroundColor(mDefaultBackgroundColor);
        }
        for (int i = 0; i < mTitleViews.size(); i++) {
            int color = i == mCurrentItem ? mAccentColor : (mAccentColor & 0x00FFFFFF) | 0x80000000;
            TextView title = mTitleViews.get(i);
            title.setTextColor(color);
            Drawable icon = title.getCompoundDrawables()[1];
            if (icon != null) {
                DrawableCompat.setTint(icon.mutate(), color);
            }
            mBadgeViews.get(i).setBackgroundColor(mNotificationBackgroundColor);
            mBadgeViews.get(i).setTextColor(mNotificationTextColor);
        }
    }
}
