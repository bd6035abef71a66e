/*
 * Stand-in for com.yalantis:contextmenu 1.0.x (interfaces.OnMenuItemClickListener), which Maven
 * Central does not serve. The activity that shows a ContextMenuDialogFragment implements it.
 */
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

/**
 * Told which menu item was tapped.
 */
public interface OnMenuItemClickListener {

    /**
     * @param clickedView the item's view
     * @param position    the item's place in the menu, counted from 0
     */
    void onMenuItemClick(View clickedView, int position);
}
