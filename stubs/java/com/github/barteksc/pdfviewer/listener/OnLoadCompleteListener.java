/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (listener.OnLoadCompleteListener), which
 * Maven Central does not serve.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a document has been opened.
 */
public interface OnLoadCompleteListener {

    /**
     * @param nbPages number of pages of the document
     */
    void loadComplete(int nbPages);
}
