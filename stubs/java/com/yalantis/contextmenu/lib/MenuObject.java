/*
 * Stand-in for com.yalantis:contextmenu 1.0.x (MenuObject), which Maven Central does not serve.
 * One item of the context menu.
 */
package com.yalantis.contextmenu.lib;

import java.io.Serializable;

/**
 * A menu item: its title.
 */
public class MenuObject implements Serializable {

    final String mTitle;

    public MenuObject(String title) {
        mTitle = title;
    }
}
