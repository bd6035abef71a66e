/*
 * Stand-in for com.afollestad.material-dialogs:core 0.9.x (internal.ThemeSingleton): app-wide
 * colour overrides for dialogs. Nothing sets them here, so each is 0 (none).
 */
package com.afollestad.materialdialogs.internal;

/**
 * Colours set for all dialogs; 0 means none is set.
 */
public class ThemeSingleton {

    private static ThemeSingleton sInstance;

    /** Colour of input widgets, 0 if none is set. */
    public int widgetColor;

    public static synchronized ThemeSingleton get() {
        if (sInstance == null) {
            sInstance = new ThemeSingleton();
        }
        return sInstance;
    }
}
