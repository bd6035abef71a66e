/*
 * Stand-in for com.afollestad.material-dialogs:core 0.9.x (DialogAction). The served 0.9.6.0 needs
 * the old com.android.support libraries, which Maven Central does not serve.
 */
package com.afollestad.materialdialogs;

/**
 * The buttons of a MaterialDialog.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
