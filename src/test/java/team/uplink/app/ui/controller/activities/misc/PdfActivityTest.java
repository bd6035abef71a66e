package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.ShadowPdfRenderer;

/**
 * The PDF viewer on a stored document. Robolectric cannot render a PDF (its PdfRenderer needs
 * pdfium, which its native runtime lacks: see ShadowPdfRenderer), so pages come out blank here and
 * the test checks what PdfActivity shows of the document: one page per PDF page and the page
 * number. A document not stored yet comes from the server stand-in (bash stubs/start-host.sh),
 * which holds the four-page house-rules.pdf of the tag "front".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfActivityTest {

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void storedPdfOpensWithItsPages() throws Exception {
        MyUserManager.getInstance().setLoggedIn(true);
        // PdfActivity is opened on a document already stored (NewsActivity, AttachmentsAdapter)
        File pdf = new File(MediaUtils.Storage.getStoragePath("menu.pdf", null));
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(threePagePdf());
        }

        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class).putExtra("id", "menu.pdf")).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        PDFView pdfView = activity.findViewById(R.id.pdfView);
        assertEquals(3, count(pdfView, ImageView.class));
        List<String> texts = Screens.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("1"));
    }

    @Test
    public void pdfNotStoredIsDownloadedAndShown() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "ben", "ben-pass-2");
        // the stand-in serves media to a client that has sent a request, as after a login
        NewsSteps.loadNews(application, "g/n/2");
        assertFalse(new File(MediaUtils.Storage.getStoragePath("house-rules.pdf", "front")).exists());

        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, new Intent(application, PdfActivity.class)
                .putExtra("id", "house-rules.pdf").putExtra("tag", "front")).setup().get();

        assertTrue(AppHost.waitFor(application, () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 20000));
        assertEquals(4, count(activity.findViewById(R.id.pdfView), ImageView.class));
    }

    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                n += count(((android.view.ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    /** A PDF of three empty A4 pages. */
    private static byte[] threePagePdf() {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>"};
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
