/*
 * Displays one PDF news item. It finds the news either in the database by topic or by parsing a
 * JSON extra, shows a progress bar, and then either renders a file already stored on the device or
 * asks MediaManager to download it. While resumed, it registers three receivers on an ordered
 * local broadcast manager: news updated, file stored and file storage error. Their handlers
 * re-render the PDF or report a failure on the UI thread, and onPause unregisters them. The page
 * being viewed is tracked so that a re-render starts there, and the share button hands the stored
 * file to another app through a FileProvider URI.
 */
package team.uplink.app.ui.controller.activities.news;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

public class PdfNewsActivity extends BaseNewsActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, FileStoredHandler, FileStoredErrorHandler, NewsUpdatedHandler, View.OnClickListener {
    private PDFView mPdfView;
    private String mTopic;
    /**
     * Updated by onPageChanged and passed as defaultPage, so a re-render after a broadcast keeps
     * the reader's place. onCreate reads only topic and json from saved state, so a re-created
     * activity starts again at 0.
     */
    private int mPageNumber = 0;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private ProgressBar mProgressBar;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    View mShareItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_news_pdf_item);

        // On a fresh start, topic and JSON come from the intent extras; after re-creation they
        // come from savedInstanceState under the same keys.
        String json = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
                json = extras.getString("json", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            json = savedInstanceState.getString("json", null);
        }
        // With no topic, the news is parsed from JSON and flagged as not normal news. Gson returns
        // null for a null string, which makes the null check below finish the activity.
        if (mTopic == null) {
            Gson gson = new GsonBuilder().create();
            mNews = gson.fromJson(json, News.class);
            mIsNormalNews = false;
        } else mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        if (mNews != null) {
            mPdfView = findViewById(R.id.pdfView);
            TextView title = findViewById(R.id.news_item_title_tv);

            mPdfView = findViewById(R.id.pdfView);
            mProgressBar = findViewById(R.id.progress_bar);

            mShareItem = findViewById(R.id.share_rl);
            mShareItem.setVisibility(View.VISIBLE);
            mShareItem.setOnClickListener(this);

            if (mNews != null) {
                title.setText(mNews.getTitle());
                mProgressBar.setVisibility(View.VISIBLE);
                // Only news that is not normal checks for an existing local file first. Normal
                // news always requests a download, and rendering then waits for a news-updated or
                // file-stored broadcast.
                if (!mIsNormalNews && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()))) {
                    showPdf();
                } else {
                    MediaManager.getInstance().downloadMedia(mNews.getText(), MessageType.NEWS_PDF, mNews.getTopic(), false);
                }

                initSkittles();
                initAppBar();
            }
            // For news parsed from JSON, mTopic is null, so the read notice goes out with a null
            // topic.
            NewsManager.sendNewsRead(null, mTopic);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bound on every resume and unbound in onPause, so broadcasts sent while the activity is
        // paused never reach its handlers.
        bindNewsUpdatedReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        // a download that ended before the receivers were bound is not heard of again
        News stored = mTopic == null ? null : DbManager.getInstance().getNewsWithTopic(mTopic);
        if (stored != null && stored.getMediaDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
            handleNewsUpdated(stored);
        }

        //clear the news notification
        NotificationManager notificationManager = (NotificationManager) MyApplication.getContext().getSystemService(MyApplication.getContext().NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    @Override
    protected void onPause() {
        unbindNewsUpdatedReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();

        super.onPause();
    }

    @Override
    public void handleNewsUpdated(final News news) {
        // Only an update for the item shown here replaces mNews.
        if (news == null || mNews == null || !mNews.getTopic().equals(news.getTopic())) {
            return;
        }
        this.mNews = news;
        if (news != null) {
            // The switch changes views, so it is posted with runOnUiThread. Download statuses
            // other than these two are ignored, and the progress bar stays visible until
            // loadComplete hides it.
            runOnUiThread(() -> {
                switch (news.getMediaDownloadStatus()) {
                    case DOWNLOADED:
                        showPdf();
                        break;

                    case TRANSMISSION_FAILED:
                        mProgressBar.setVisibility(View.GONE);
                        Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.loading_failed));
                        break;
                }
            });
        }
    }

    /**
     * Each bind creates a fresh receiver. The action is the company prefix plus a fixed suffix, so
     * it only matches broadcasts built with the same prefix.
     */
    private void bindNewsUpdatedReceiver() {
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        filter.setPriority(1000); //high priority so this receiver gets the ordered broadcast early
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mNewsUpdatedRcv, filter);
    }

    /**
     * The null check makes unbinding harmless if binding never ran. Clearing the field lets the
     * next resume create a new receiver.
     */
    private void unbindNewsUpdatedReceiver() {
        if (mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(1000); //high priority so this receiver gets the ordered broadcast early
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(1000); //high priority so this receiver gets the ordered broadcast early
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    /**
     * Reads from the same FILE storage path as the existence check in onCreate and opens at
     * mPageNumber. This activity receives the viewer's page-change, load-complete and page-error
     * callbacks.
     */
    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText())))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(this)
                .load();
    }

    /**
     * The share button opens the stored PDF in an external viewer. The read-grant flag lets the
     * receiving app read the content URI, and the authority (package name plus ".provider") must
     * match a FileProvider declared for the app.
     */
    @Override
    public void onClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File documentToDisplay = new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()));
        Uri uri = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getApplicationContext().getPackageName()+ ".provider" , documentToDisplay);
        i.setDataAndType(uri, "application/pdf");
        startActivity(i);
    }

    private void initAppBar() {
        Toolbar toolbar = this.findViewById(R.id.news_item_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes the activity directly, and the item is still passed on to super
        // afterward.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // The progress bar is hidden only here. onPageError shows a message but leaves the bar as
        // it is.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

    @Override
    public void handleFileStoredMessage(final String threadId, final String messageId) {
        // Renders only when the stored message's id equals this news topic, ignoring case, and a
        // file exists at the FILE storage path for the news text, which is where showPdf reads.
        if (messageId.equalsIgnoreCase(mNews.getTopic()) && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, this.mNews.getText()))) {
            runOnUiThread(this::showPdf);
        }
    }

    @Override
    public void handleFileStoredErrorMessage(final String threadId, final String messageId) {
        // The error is shown for every file storage error broadcast, whichever message id it
        // carries, because messageId is not checked here.
        runOnUiThread(() -> {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        });
    }
}
