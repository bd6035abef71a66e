/*
 * Stand-in for com.yalantis:contextmenu 1.0.x (MenuObject), which Maven Central does not serve.
 * One item of the context menu.
 */
package com.yalantis.contextmenu.lib;

import java.io.Serializable;

/**
 * A menu item: a title next to an icon.
 */
public class MenuObject implements Serializable {

    final String mTitle;
    int mResource;

    public MenuObject(String title) {
        mTitle = title;
    }
}
