/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (listener.OnPageErrorListener), which Maven
 * Central does not serve.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a page cannot be rendered.
 */
public interface OnPageErrorListener {

    /**
     * @param page the page, counted from 0
     * @param t    why it failed
     */
    void onPageError(int page, Throwable t);
}
