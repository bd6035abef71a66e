/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (listener.OnPageChangeListener), which
 * Maven Central does not serve.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when another page becomes the current one.
 */
public interface OnPageChangeListener {

    /**
     * @param page      the current page, counted from 0
     * @param pageCount number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}
