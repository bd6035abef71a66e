/*
 * Stand-in for com.afollestad.material-dialogs:core 0.9.x (internal.MDTintHelper): tints input
 * fields.
 */
package com.afollestad.materialdialogs.internal;

import android.content.res.ColorStateList;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

/**
 * Tints widgets with a colour.
 */
public class MDTintHelper {

    /**
     * Tints the underline of the given field.
     */
    public static void setTint(EditText editText, int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }
}
