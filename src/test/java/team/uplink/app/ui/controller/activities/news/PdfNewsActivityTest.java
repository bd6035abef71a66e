package team.uplink.app.ui.controller.activities.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.NewsSteps;
import team.uplink.app.testing.Screens;
import team.uplink.app.testing.ShadowPdfRenderer;

/**
 * A PDF news item against the server stand-in (bash stubs/start-host.sh): david holds the tag
 * "kitchen", whose seeded g/n/5 "Kitchen menu" is the two-page kitchen-menu.pdf the stand-in
 * serves under /v1/n. Pages render through ShadowPdfRenderer (Robolectric has no pdfium).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfNewsActivityTest {

    /** seconds just after the seeded kitchen news, so items published by other tests do not crowd them out */
    static final long AFTER_SEEDED_KITCHEN_NEWS = 1736800000L;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void pdfNewsDownloadsAndShowsItsPages() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        NewsSteps.loadNews(application, "g/n/5", AFTER_SEEDED_KITCHEN_NEWS);

        PdfNewsActivity screen = Robolectric.buildActivity(PdfNewsActivity.class,
                new Intent(application, PdfNewsActivity.class).putExtra("topic", "g/n/5")).setup().get();

        assertTrue(Screens.visibleTexts(screen).contains("Kitchen menu"));
        assertTrue(AppHost.waitFor(application, () -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 20000));
        assertEquals(2, pages(screen.findViewById(R.id.pdfView)));
    }

    /** the page views of a PDFView */
    static int pages(View view) {
        int n = view instanceof ImageView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += pages(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }
}
