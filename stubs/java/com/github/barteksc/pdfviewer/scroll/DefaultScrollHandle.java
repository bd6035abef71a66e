/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (scroll.DefaultScrollHandle), which Maven
 * Central does not serve: a label at the top right of the PDFView with the current page number.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Shows the number of the current page.
 */
public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    /**
     * @param pageNum the current page, counted from 1
     */
    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
