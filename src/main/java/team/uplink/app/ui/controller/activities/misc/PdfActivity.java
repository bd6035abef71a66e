/*
 * Displays a stored PDF identified by an id and a tag, and can hand the file to another app. The
 * id and tag come from the launch intent on first creation, or from the saved state bundle on
 * recreation. Without an id the activity finishes at once. If the file already exists in local
 * storage it is rendered with PDFView; otherwise MediaManager is asked to download it. The current
 * page is tracked in mPageNumber, which becomes the starting page whenever showPdf loads. The
 * share action wraps the file in a FileProvider URI for an ACTION_VIEW intent.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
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
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;

/**
 * Activity that displays a given pdf document.
 * <br/>
 * Gets the pdf as an intent and displays the pages.
 * <br/>
 * Can share the pdf.
 */

public class PdfActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, View.OnClickListener, FileStoredHandler {

    /**
     * The Pdf document id.
     */
    private String mId;

    /**
     * The Pdf document tag id.
     */
    private String mTagId;

    /**
     * The file stored receiver, for getting told
     * when the downloaded document is stored.
     */
    private FileStoredReceiver mFileStoredRcv;

    /**
     * The PdfView that renders the complete pdf document.
     */
    private PDFView mPdfView;

    /**
     * The progress bar for loading indication.
     */
    private ProgressBar mProgressBar;

    /**
     * Current page number of the pdf document.
     */
    private int mPageNumber = 0;

    /**
     * The option menu item for sharing a pdf file.
     */
    MenuItem mShareItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pdf);
        // A null bundle means a fresh launch, so the values are read from the intent extras. A
        // missing extra leaves the field null.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mId = extras.getString("id", null);
                mTagId = extras.getString("tag", null);
            }
        }
        else {
            mId = savedInstanceState.getString("id", null);
            mTagId = savedInstanceState.getString("tag", null);
        }
        // Views and the app bar are set up only when an id is present. Otherwise finish() runs
        // before any view is touched.
        if (mId != null) {

            mPdfView = findViewById(R.id.pdfView);
            mProgressBar = findViewById(R.id.progress_bar);
            mProgressBar.setVisibility(View.VISIBLE);

            // When the file is absent, this method only requests the download; the progress bar
            // stays visible until handleFileStoredMessage calls showPdf.
            if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mId, mTagId))) {
                showPdf();
            }
            else {
                // bound before the download starts, so even a quick one is heard
                mFileStoredRcv = new FileStoredReceiver();
                mFileStoredRcv.registerHandler(this);
                OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT"));
                MediaManager.getInstance().downloadData(mId, mTagId);
            }

            initAppBar();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mId);
        outState.putString("tag", mTagId);
    }

    @Override
    protected void onDestroy() {
        if (mFileStoredRcv != null) {
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredRcv);
        }
        super.onDestroy();
    }

    @Override
    public void handleFileStoredMessage(final String src, final String topic) {
        // GetDataTask reports the downloaded document by its id
        if (src.equals(mId)) {
            runOnUiThread(this::showPdf);
        }
    }

    /**
     * The share item uses an action view, so taps on it go straight to this activity's onClick.
     * The pdf menu must give the share item an action view, or getActionView() returns null.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.pdf, menu);
        mShareItem = menu.findItem(R.id.share);
        mShareItem.getActionView().setOnClickListener(this);
        return true;
    }

    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads the local file starting at mPageNumber, with vertical scrolling, a scroll handle,
     * annotation rendering and 10 dp spacing between pages. The onLoad, onPageChange and
     * onPageError callbacks all go to this activity.
     */
    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(mId, mTagId)))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .load();
    }

    /**
     * Home finishes the activity. Share runs the same code as the action-view click, passing null
     * because onClick never reads its view. Both cases still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                finish();
                break;
            case R.id.share :
                this.onClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageChanged(final int page, final int pageCount) {
        // Remembers the page PDFView reports, so the next showPdf call reopens the document at
        // that page.
        mPageNumber = page;
    }

    @Override
    public void loadComplete(final int nbPages) {
        // Hides the spinner once PDFView reports that the document has loaded.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(final int page, final Throwable t) {
        // Any page rendering failure is reported as UNKNOWN_ERROR for NEWS_PDF, anchored on the
        // content root.
        ErrorMessageHelper
            .showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

    /**
     * The authority is the package name followed by ".provider"; it must match the provider
     * declared in the manifest, or getUriForFile throws IllegalArgumentException.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the file. When no app handles
     * application/pdf, an error is shown.
     */
    @Override
    public void onClick(final View v) {
        final Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final File newFile = new File(MediaUtils.Storage.getStoragePath(mId, mTagId));
        final Uri contentUri = FileProvider
            .getUriForFile(MyApplication.getContext(), MyApplication.getContext().getApplicationContext()
                                                                    .getPackageName() + ".provider", newFile);
        shareIntent.setDataAndType(contentUri, "application/pdf");
        try {
            startActivity(shareIntent);
        }
        catch (final ActivityNotFoundException e) {
            ErrorMessageHelper
                .showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        }
    }

}
