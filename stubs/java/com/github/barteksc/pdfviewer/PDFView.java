/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (PDFView), which Maven Central does not
 * serve. Shows a PDF file as a vertical list of pages rendered with android.graphics.pdf.PdfRenderer;
 * only the pages next to the visible one hold a bitmap.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;

/**
 * A scrolling view of the pages of a PDF file.
 */
public class PDFView extends FrameLayout {

    private final ScrollView mScrollView;
    private final LinearLayout mPagesLayout;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mRenderer;
    private int mPageWidth;
    private int mCurrentPage = -1;
    private OnPageChangeListener mOnPageChangeListener;
    private OnPageErrorListener mOnPageErrorListener;
    private DefaultScrollHandle mScrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pages sit in a plain ScrollView, so this stub has no pinch or double-tap zoom, unlike
        // the library's PDFView, which zooms.
        mScrollView = new ScrollView(context);
        mPagesLayout = new LinearLayout(context);
        mPagesLayout.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(mPagesLayout);
        addView(mScrollView);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(this::onScrolled);
    }

    /**
     * Starts the set-up of showing the given file; {@link Configurator#load()} shows it.
     */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void load(Configurator configurator) {
        recycle();
        mOnPageChangeListener = configurator.mOnPageChangeListener;
        mOnPageErrorListener = configurator.mOnPageErrorListener;
        try {
            // The file is opened and every page is measured on the calling thread, unlike the
            // library, which decodes the document in the background and calls onLoad afterwards.
            mFileDescriptor = ParcelFileDescriptor.open(configurator.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
        } catch (IOException | RuntimeException | LinkageError e) {
            // LinkageError: a host without PdfRenderer support, such as Robolectric.
            Log.e("pdf", "load pdf error", e);
            recycle();
            return;
        }

        // Pages are as wide as the view; before the first layout the screen width stands in.
        mPageWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int spacing = (int) (configurator.mSpacing * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mRenderer.getPageCount(); i++) {
            PdfRenderer.Page page = mRenderer.openPage(i);
            int height = mPageWidth * page.getHeight() / Math.max(1, page.getWidth());
            page.close();
            ImageView pageView = new ImageView(getContext());
            pageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            params.topMargin = i > 0 ? spacing : 0;
            mPagesLayout.addView(pageView, params);
        }

        if (configurator.mScrollHandle != null) {
            mScrollHandle = configurator.mScrollHandle;
            addView(mScrollHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        }
        if (configurator.mOnLoadCompleteListener != null) {
            configurator.mOnLoadCompleteListener.loadComplete(mRenderer.getPageCount());
        }
        final int defaultPage = Math.max(0, Math.min(configurator.mDefaultPage, mRenderer.getPageCount() - 1));
        if (mRenderer.getPageCount() > 0) {
            showPage(defaultPage);
            mScrollView.post(() -> mScrollView.scrollTo(0, mPagesLayout.getChildAt(defaultPage).getTop()));
        }
    }

    /**
     * Makes the page in the middle of the view the current one.
     */
    private void onScrolled() {
        if (mRenderer == null) {
            return;
        }
        int middle = mScrollView.getScrollY() + mScrollView.getHeight() / 2;
        for (int i = 0; i < mPagesLayout.getChildCount(); i++) {
            if (middle < mPagesLayout.getChildAt(i).getBottom()) {
                if (i != mCurrentPage) {
                    showPage(i);
                }
                return;
            }
        }
    }

    /**
     * Renders the given page and its neighbours, frees the bitmaps of pages further away, and
     * reports the page.
     */
    private void showPage(int page) {
        mCurrentPage = page;
        for (int i = 0; i < mPagesLayout.getChildCount(); i++) {
            ImageView pageView = (ImageView) mPagesLayout.getChildAt(i);
            if (Math.abs(i - page) <= 1) {
                if (pageView.getDrawable() == null) {
                    renderPage(i, pageView);
                }
            } else if (Math.abs(i - page) > 2) {
                pageView.setImageDrawable(null);
            }
        }
        if (mScrollHandle != null) {
            mScrollHandle.setPageNum(page + 1);
        }
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(page, mRenderer.getPageCount());
        }
    }

    private void renderPage(int index, ImageView pageView) {
        try {
            PdfRenderer.Page page = mRenderer.openPage(index);
            Bitmap bitmap = Bitmap.createBitmap(mPageWidth, Math.max(1, pageView.getLayoutParams().height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            pageView.setImageBitmap(bitmap);
        } catch (RuntimeException e) {
            Log.e("pdf", "cannot render page " + index, e);
            if (mOnPageErrorListener != null) {
                mOnPageErrorListener.onPageError(index, e);
            }
        }
    }

    /**
     * Closes the open document and drops its pages.
     */
    private void recycle() {
        mPagesLayout.removeAllViews();
        if (mScrollHandle != null) {
            removeView(mScrollHandle);
            mScrollHandle = null;
        }
        mCurrentPage = -1;
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w("pdf", "cannot close pdf", e);
        }
        mRenderer = null;
        mFileDescriptor = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    /**
     * The settings of showing one document.
     */
    public class Configurator {

        private final File mFile;
        private int mDefaultPage;
        private int mSpacing;
        private OnPageChangeListener mOnPageChangeListener;
        private OnLoadCompleteListener mOnLoadCompleteListener;
        private OnPageErrorListener mOnPageErrorListener;
        private DefaultScrollHandle mScrollHandle;

        private Configurator(File file) {
            mFile = file;
        }

        /** The page shown first, counted from 0. */
        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChangeListener = listener;
            return this;
        }

        /** Pages always scroll vertically here, as the app asks. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            // The flag is ignored here, while the library lays the pages out side by side when it
            // is true.
            return this;
        }

        /** PdfRenderer's display mode always draws annotations, as the app asks. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is ignored here, while in the library annotations are drawn only after this
            // is called with true.
            return this;
        }

        /** Page bitmaps are always scaled smoothly, as the app asks. */
        public Configurator enableAntialiasing(boolean antialiasing) {
            // The flag is ignored here, unlike the library, where it switches antialiased page
            // drawing on or off.
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mOnLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            mScrollHandle = scrollHandle;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            mSpacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            mOnPageErrorListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
