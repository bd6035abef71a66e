/*
 * Stand-in for com.yalantis:contextmenu 1.0.x (MenuParams), which Maven Central does not serve.
 * The items and look of the context menu.
 */
package com.yalantis.contextmenu.lib;

import java.io.Serializable;
import java.util.List;

/**
 * Settings of a ContextMenuDialogFragment.
 */
public class MenuParams implements Serializable {

    int mActionBarSize;
    List<MenuObject> mMenuObjects;
    boolean mClosableOutside;

    /**
     * @param actionBarSize height of each item, in pixels
     */
    public void setActionBarSize(int actionBarSize) {
        mActionBarSize = actionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        mMenuObjects = menuObjects;
    }

    /**
     * Whether a touch outside the menu closes it.
     */
    public void setClosableOutside(boolean closableOutside) {
        mClosableOutside = closableOutside;
    }

    /**
     * Duration of the opening animation; this menu appears at once.
     */
    public void setAnimationDuration(int duration) {
    }
}
