/*
 * Displays a chat PDF attachment in a scrollable PDFView, and downloads it first when it is not
 * yet on disk. onCreate reads the message id, source and topic from the launch intent or the saved
 * state, then either renders the stored file or asks MediaManager to fetch it. While the activity
 * is resumed, a message-status receiver calls handleMessageStatusChange. That method renders the
 * file once the database marks it DOWNLOADED, or shows an error if the transmission failed. The
 * existence check, rendering and sharing all build the same storage path from mSrc and mTopic, so
 * all three refer to one file.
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
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class ChatPdfActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, MessageStatusHandler, View.OnClickListener {
    private PDFView mPdfView;
    /**
     * Last page the viewer reported; showPdf passes it as the default page, so a later reload
     * reopens at that page instead of page 0.
     */
    private int mPageNumber = 0;
    private String mSrc;
    private String mTopic;
    private ProgressBar mProgressBar;
    /**
     * Non-null only between bindMessageStatusReceiver and unbindMessageStatusReceiver, so either
     * call can be repeated without registering twice or unregistering twice.
     */
    private MessageStatusReceiver mMessageStatusRcv;
    MenuItem mShareItem;
    /**
     * Database copy of the message being viewed. It is null when the id has no stored message; the
     * file is then shown whenever it exists, and status broadcasts are ignored.
     */
    MediaMessage mMessage;
    /**
     * Set once showPdf has been called, so onResume does not render the same file again.
     */
    private boolean mPdfRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_pdf);

        String id = null;


        // A fresh launch reads the intent extras, while a recreated activity reads the same three
        // keys from its saved bundle.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                id = extras.getString("id", null);
                mSrc = extras.getString("media_src", null);
                mTopic = extras.getString("topic", null);
            }
        } else {
            id = savedInstanceState.getString("id", null);
            mSrc = savedInstanceState.getString("media_src", null);
            mTopic = savedInstanceState.getString("topic", null);
        }

        // Without an id there is no message to look up, so the activity closes right away.
        if (id != null) {
            mMessage = (MediaMessage) DbChatsManager.getMessage(id);

            mPdfView = (PDFView) findViewById(R.id.pdfView);


            mPdfView = (PDFView) findViewById(R.id.pdfView);

            mProgressBar = findViewById(R.id.progress_bar);
            // The spinner stays visible until loadComplete hides it, whether the file is rendered
            // now or only after a download.
            mProgressBar.setVisibility(View.VISIBLE);


            // Show the file only if it is on disk and not known to be still downloading, otherwise fetch it
            if ((mMessage == null || mMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) &&
                    MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false))) {
                showPdf();
            } else {
                // The end of the download arrives as a status broadcast, and
                // handleMessageStatusChange then calls showPdf.
                MediaManager.getInstance().downloadChatMedia(mSrc, id, mTopic, false);

            }


            initAppBar();
        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Status updates reach this screen only while it is in the foreground; onPause removes the
        // receiver again. A download that finished while paused is picked up by rechecking here.
        bindMessageStatusReceiver();
        if (!mPdfRequested && mMessage != null) {
            MediaMessage stored = (MediaMessage) DbChatsManager.getMessage(mMessage.getId());
            if (stored != null && stored.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED
                    && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false))) {
                showPdf();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", getIntent().getStringExtra("id"));
        outState.putString("media_src", mSrc);
        outState.putString("topic", mTopic);
    }

    @Override
    protected void onPause() {
        unbindMessageStatusReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf, menu);
        mShareItem = menu.findItem(R.id.share);
        // Clicks on the share action view go to onClick, the same handler the share menu item
        // calls.
        mShareItem.getActionView().setOnClickListener(this);
        return true;
    }


    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void bindMessageStatusReceiver() {
        if (mMessageStatusRcv == null) {
            mMessageStatusRcv = new MessageStatusReceiver();
            mMessageStatusRcv.registerHandler(this);
            // The action string is the company prefix followed by MSG_STATUS, so only broadcasts
            // sent with that exact action are received.
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMessageStatusRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_STATUS"));
        }
    }


    private void unbindMessageStatusReceiver() {
        if (mMessageStatusRcv != null) {
            mMessageStatusRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMessageStatusRcv);
            mMessageStatusRcv = null;
        }
    }


    private void showPdf() {
        mPdfRequested = true;
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        // Renders the file at the shared storage path with vertical scrolling and a page spacing
        // of 10. Page changes, load completion and page errors are reported back to this activity.
        mPdfView.fromFile(new File(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false)))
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.share:

                // Passing null works because onClick never reads its view argument.
                onClick(null);

                break;
        }


        // Both handled cases still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is exposed through a FileProvider whose authority is the package name plus
        // .provider. The read-permission flag lets the app that receives the intent open that
        // content URI.
        Uri path = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false)));
        intent.setDataAndType(path, "application/pdf");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.FILE);
        }

    }

    @Override
    public void handleMessageStatusChange(String msgId, String topic, String messageId, boolean sent) {
        // Only the message this screen shows is handled, and its status is read again from the
        // database rather than taken from the broadcast arguments.
        if (mMessage != null && mMessage.getId().equals(messageId)) {
            mMessage = (MediaMessage) DbChatsManager.getMessage(messageId);
            if (mMessage == null) {
                return;
            }

            if (mMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                // Rendering is posted to the UI thread because it touches the PDFView.
                runOnUiThread(() -> showPdf());

            } else if (mMessage.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.FILE);
            }
        }

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Hides the spinner shown in onCreate once the document has finished loading.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }
}
