/*
 * Shows one PDF news item: the title, a progress bar, the rendered document and a share button.
 * onCreateView renders a PDF already on disk, or asks MediaManager to download it. Three paths can
 * render it later: a file-stored message, a news update with status DOWNLOADED, or the next
 * bindReceivers. All of them go through showPdf on the UI thread. mPdfShown and mPageNumber are
 * shared between these paths, so a repeated render opens at the page last seen.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Pager page of a PDF news item, as PdfNewsActivity shows one. The document (the news text is its
 * id) is rendered from its stored copy; without one it is downloaded, and rendered when the
 * download is reported stored. The share button opens the stored file in another app.
 */
public class PdfNewsFragment extends BaseNewsFragment implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, FileStoredHandler, FileStoredErrorHandler, NewsUpdatedHandler, View.OnClickListener {
    /**
     * Stays null when the fragment has no news, because onCreateView returns before looking the
     * view up.
     */
    private PDFView mPdfView;
    private View mProgressBar;
    /**
     * Holds the last page reported to onPageChanged; showPdf opens at this page, so a second
     * render (after a download report or a rebind) keeps the reader's place.
     */
    private int mPageNumber = 0;
    /**
     * Set by showPdf and cleared for each new view, so bindReceivers renders only a view whose
     * document has not been started yet.
     */
    private boolean mPdfShown;

    public static PdfNewsFragment newInstance(String topic) {
        return withTopic(new PdfNewsFragment(), topic);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_pdf_item, container, false);
        // Without news the bare layout is returned: no views are kept, no download is requested,
        // and the share button gets no listener.
        if (mNews == null) {
            return view;
        }
        mPdfView = view.findViewById(R.id.pdfView);
        mProgressBar = view.findViewById(R.id.progress_bar);
        ((TextView) view.findViewById(R.id.news_item_title_tv)).setText(mNews.getTitle());

        View shareItem = view.findViewById(R.id.share_rl);
        shareItem.setVisibility(View.VISIBLE);
        shareItem.setOnClickListener(this);

        // The spinner stays visible until loadComplete or one of the failure handlers hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mPdfShown = false;
        // A stored copy is rendered at once; otherwise the news text is sent as the media id with
        // the news topic, and rendering waits for one of the later paths.
        if (pdfStored()) {
            showPdf();
        } else {
            MediaManager.getInstance().downloadMedia(mNews.getText(), MessageType.NEWS_PDF, mNews.getTopic(), false);
        }
        initSkittles(view);
        return view;
    }

    private boolean pdfStored() {
        // Checks the FILE storage path built from the news text, the same path that showPdf
        // renders and onClick shares.
        return MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()));
    }

    private void showPdf() {
        // Returns early for a fragment created without news, where no PDF view was looked up.
        if (mPdfView == null) return;
        mPdfShown = true;
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        // Renders vertically scrolled pages 10 pixels apart, opening at mPageNumber. This fragment
        // is passed as the page-change, load and page-error listener, so the page number, the
        // spinner and error messages follow the viewer.
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText())))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(requireContext()))
                .spacing(10)
                .onPageError(this)
                .load();
    }

    @Override
    void bindReceivers() {
        super.bindReceivers();
        // A download that ended while the page was beside the shown one has not been rendered.
        if (mNews != null && !mPdfShown && pdfStored()) {
            showPdf();
        }
        // Passes this fragment as the handler for file-stored results and file-stored errors.
        bindFileReceivers(this);
    }

    @Override
    void unbindReceivers() {
        super.unbindReceivers();
        unbindFileReceivers();
    }

    @Override
    public void handleNewsUpdated(News news) {
        // Only updates whose topic exactly equals this page's topic are handled; mNews is replaced
        // with the newer object before the status is read.
        if (news != null && news.getTopic().equals(mTopic)) {
            runOnUiThread(() -> {
                mNews = news;
                // Statuses other than the two below leave the page as it is.
                switch (news.getMediaDownloadStatus()) {
                    case DOWNLOADED:
                        showPdf();
                        break;
                    case TRANSMISSION_FAILED:
                        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                        Toaster.showToastShort(getRootView(), R.string.loading_failed);
                        break;
                }
            });
        }
    }

    @Override
    public void handleFileStoredMessage(String src, String topic) {
        // The topic is compared ignoring case, and the file must already exist on disk before
        // rendering; src is not used.
        if (mNews != null && topic != null && topic.equalsIgnoreCase(mNews.getTopic()) && pdfStored()) {
            runOnUiThread(this::showPdf);
        }
    }

    @Override
    public void handleFileStoredErrorMessage(String src, String topic) {
        if (mNews == null || topic == null || !topic.equalsIgnoreCase(mNews.getTopic())) {
            return;
        }
        // Hides the spinner and shows a generic error for the PDF type.
        runOnUiThread(() -> {
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            ErrorMessageHelper.showErrorMessage(getRootView(), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the app that opens the intent read the content URI without any storage permission
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File document = new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()));
        // FileProvider maps the file to a content URI under the authority made of the package name
        // plus ".provider".
        Uri uri = FileProvider.getUriForFile(MyApplication.getContext(),
                MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", document);
        intent.setDataAndType(uri, "application/pdf");
        try {
            // With no app able to view PDFs, startActivity throws ActivityNotFoundException, and
            // the generic error is shown.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorMessageHelper.showErrorMessage(getRootView(), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Stores the page number in the numbering that defaultPage takes, so showPdf can reopen at
        // it.
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Ends the spinner that onCreateView started.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page that fails to render shows the error, but the spinner and the other pages are
        // left as they are.
        ErrorMessageHelper.showErrorMessage(getRootView(), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }
}
