/*
 * Lets code that uses android.graphics.pdf.PdfRenderer run under Robolectric by treating the
 * file's bytes as text. The constructor reads the whole file, counts its page objects and takes
 * the size from the first media box it finds. openPage builds a real Page through its constructor.
 * Robolectric routes that constructor to ShadowPage, which keeps this renderer's shadow so that
 * each page reads its width and height from it. Rendering, closing and finalizing do nothing.
 */
package team.uplink.app.testing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * android.graphics.pdf.PdfRenderer for Robolectric, which has none: its PdfRenderer calls into
 * pdfium (PdfDocumentProxy), a native library that neither Robolectric's legacy graphics nor its
 * native runtime (librobolectric-nativeruntime) holds. This one reads an uncompressed PDF's page
 * objects ("/Type /Page") and the first "/MediaBox" for the page size; pages render as blank.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * Counts page objects. The negative lookahead stops a page-tree node such as "/Type /Pages"
     * from matching, while "/Type/Page" and "/Type /Page>>" both count.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    /**
     * Captures the third and fourth numbers of the box. The first two must be present but are
     * ignored. Example: "/MediaBox [0 0 595.3 841.9]" yields groups "595.3" and "841.9".
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer mRealRenderer;
    /**
     * Stays zero until the constructor has counted the page objects; openPage checks each index
     * against it.
     */
    private int mPageCount;
    /**
     * Kept when the file has no media box. Only the first box is read, so every page reports the
     * same size.
     */
    private int mPageWidth = 612;
    private int mPageHeight = 792;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before any matching starts.
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            in.transferTo(bytes);
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary streams decode without error
        // and the ASCII keywords stay searchable.
        String text = bytes.toString(StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file");
        }
        Matcher page = PAGE.matcher(text);
        // A file with no page object ends with zero pages, and every openPage call then throws.
        while (page.find()) {
            mPageCount++;
        }
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            // The cast truncates, so 595.3 by 841.9 becomes 595 by 841.
            mPageWidth = (int) Float.parseFloat(box.group(1));
            mPageHeight = (int) Float.parseFloat(box.group(2));
        }
    }

    @Implementation
    protected int getPageCount() {
        return mPageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= mPageCount) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // The real Page constructor is intercepted by ShadowPage.__constructor__, so no native
        // code runs.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * There is nothing to release, so calling close again, or opening a page after close, does not
     * throw here.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of {@link ShadowPdfRenderer}. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer mDocument;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract returns the ShadowPdfRenderer behind the real renderer, the one whose
            // sizes this page reports.
            mDocument = Shadow.extract(renderer);
        }

        @Implementation
        protected int getWidth() {
            return mDocument.mPageWidth;
        }

        @Implementation
        protected int getHeight() {
            return mDocument.mPageHeight;
        }

        /**
         * The destination bitmap is left exactly as the caller passed it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
