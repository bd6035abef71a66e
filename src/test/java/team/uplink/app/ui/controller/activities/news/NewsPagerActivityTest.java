/*
 * Opens the swipe pager on the middle of three seeded items for a test user and checks that each
 * item kind gets its own fragment: a web fragment for the link, a PDF fragment whose pages render
 * through ShadowPdfRenderer, and a plain news fragment for the text. page() asks the pager's
 * adapter for a position's fragment, so the test can inspect that fragment's views directly.
 */
package team.uplink.app.ui.controller.activities.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import team.uplink.app.ui.controller.fragments.news.NewsFragment;
import team.uplink.app.ui.controller.fragments.news.PdfNewsFragment;
import team.uplink.app.ui.controller.fragments.news.WebNewsFragment;

/**
 * The swipe pager over david's seeded "kitchen" news of the server stand-in (bash
 * stubs/start-host.sh), newest first: g/n/7 text, g/n/6 link, g/n/5 PDF (kitchen-menu.pdf, two pages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class NewsPagerActivityTest {

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void pagerShowsEachKindOfNewsItsOwnWay() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        NewsSteps.login(application, "david", "david-pass-4");
        // Stores the items through the shared cutoff constant, as the PDF and web tests do.
        NewsSteps.loadNews(application, "g/n/5", PdfNewsActivityTest.AFTER_SEEDED_KITCHEN_NEWS);

        NewsPagerActivity screen = Robolectric.buildActivity(NewsPagerActivity.class,
                new Intent(application, NewsPagerActivity.class).putExtra("topic", "g/n/6")).setup().get();
        ViewPager pager = screen.findViewById(R.id.news_flipper_pager);

        // Newest first, the order is text at 0, link at 1 and PDF at 2, which is why opening on
        // g/n/6 lands on position 1.
        assertEquals(3, pager.getAdapter().getCount());
        Fragment link = page(pager, 1);
        assertTrue(link instanceof WebNewsFragment);
        assertTrue(Screens.visibleTexts(link.getView()).contains("Supplier portal"));

        // The pager is moved to the PDF page before it is read, then the test waits for the
        // progress bar to go before counting ImageViews.
        pager.setCurrentItem(2);
        Fragment pdf = page(pager, 2);
        assertTrue(pdf instanceof PdfNewsFragment);
        assertTrue(AppHost.waitFor(application, () -> pdf.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE, 20000));
        assertEquals(2, PdfNewsActivityTest.pages(pdf.getView().findViewById(R.id.pdfView)));

        pager.setCurrentItem(0);
        // The condition is never true and the result is ignored, so this call only pauses for the
        // given 100 before page 0 is read.
        AppHost.waitFor(application, () -> false, 100);
        Fragment text = page(pager, 0);
        assertTrue(text instanceof NewsFragment);
        assertTrue(Screens.visibleTexts(text.getView()).contains("Staff meals are served at 11:30 and 17:30."));
    }

    /** the fragment of a page the pager holds */
    private static Fragment page(ViewPager pager, int position) {
        // Asks the adapter for the item at the position and casts it to a Fragment.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }
}
