/*
 * Shows one news item in full: title, date, source, text as HTML or plain, a header image or
 * video, and a grid of attachments. The item comes from saved state or intent extras. It is either
 * looked up by topic in the local DB or parsed from JSON. When neither yields an item, the topic
 * is sent as a request and the screen waits for handleSpecificNews. While resumed, it listens on
 * five local broadcasts: item updates, stored files, store errors, download progress and the
 * requested item. The callbacks share mNews, mIsNormalNews and mCurrentAttachment, which marks an
 * attachment download in progress.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.NewsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.SpecificNewsReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.handler.news.SpecificNewsHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.misc.AttachmentsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.AttachmentsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.AttachmentListener;

/**
 * Acts as the handler for each of its five receivers, so every broadcast callback below may arrive
 * off the UI thread. Each callback that touches views hops back through runOnUiThread.
 */
public class NewsActivity extends BaseNewsActivity implements NewsLikedHandler, NewsUpdatedHandler,
        AttachmentListener, FileStoredHandler, FileStoredErrorHandler, DownloadProgressHandler, SpecificNewsHandler {

    // News list item views.
    private ImageView mImageView;
    /**
     * Progress bar for the attachment download started in onAttachmentClicked. It is reset to 0
     * and hidden again when the file is stored or the store fails.
     */
    private ProgressBar mAttachmentPb;
    /**
     * Shown and hidden together with mAttachmentPb while an attachment downloads.
     */
    private View mAttachmentPbInterceptor;
    /**
     * Progress bar for the header video's download. It is filled from mNews.getDownloadProgress in
     * setVideoDownloadProgress.
     */
    private ProgressBar mProgressBar;
    /**
     * Icon inside mPlayView; updateVideo switches it between a download arrow and a play arrow.
     */
    private ImageView mPlayIv;
    private View mPlayView;

    /**
     * Each receiver is created and registered in onResume and unregistered and nulled in onPause,
     * so broadcasts reach this screen only while it is resumed.
     */
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private DownloadProgressReceiver mDownloadProgressRcv;
    private SpecificNewsReceiver mSpecificNewsRcv;

    /**
     * Null when the screen was opened with JSON only. Otherwise it is the key for the DB lookup
     * and for matching the reply in handleSpecificNews.
     */
    private String mTopic;
    /**
     * Non-null only while a tapped attachment is downloading. It tells the file-stored and
     * progress callbacks whether an event belongs to that attachment or to the header video.
     */
    private BaseMedia mCurrentAttachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled only from the bundle in use; it stays null if there are no extras.
        String newsJson = null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_news_item);

        // Saved state takes precedence over the intent extras, so a recreated screen shows what
        // was saved rather than what first opened it.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                mTopic = bundle.getString("topic", null);
                newsJson = bundle.getString("json", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            newsJson = savedInstanceState.getString("json", null);
        }

        // A null topic means the item came as JSON and is not a DB row, so mIsNormalNews is
        // cleared. Later code uses that flag to reset the video status and to pass the item onward
        // as JSON. With a topic, mIsNormalNews keeps the value inherited from BaseNewsActivity.
        if (mTopic == null) {
            mNews = new GsonBuilder().create().fromJson(newsJson, News.class);
            mIsNormalNews = false;
        } else {
            mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        }

        // With no item, showNews is skipped and no views are filled. handleSpecificNews later
        // calls showNews once the requested item arrives.
        if (mNews == null) {
            // news not available locally yet, request it
            List<String> topicList = new ArrayList<>();
            topicList.add(mTopic);
            NewsManager.getSpecificNews(null, topicList);
            return;
        } else {
            showNews();
        }
    }

    /** Shows mNews and marks it read. */
    private void showNews() {
        // initNews must run before the scroll listener and the read marker, because it loads the
        // views that later callbacks such as updateVideo use.
        initNews();
        initAtachments();
        initSkittles();
        initAppBar();

        // hide skittles on scroll down, show on scroll up
        NestedScrollView nsv = (NestedScrollView) findViewById(R.id.scroll);
        // Only the sign of the change matters. For example, scrollY 300 after 320 counts as up and
        // shows the skittles, and 320 after 300 hides them. An equal value does nothing.
        nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY,
                                                                                 oldScrollX, oldScrollY) -> {
            if (scrollY < oldScrollY) { // up
                if (!mSkittlesView.areSkittlesVisible()) {
                    mSkittlesView.showSkittles();
                }
            } else if (scrollY > oldScrollY) { // down
                if (mSkittlesView.areSkittlesVisible()) {
                    mSkittlesView.hideSkittles();
                }
            }
        });

        // Marks the item read on the server each time showNews runs, including when the item
        // arrives later through handleSpecificNews.
        NewsManager.sendNewsRead(null, mNews.getTopic());
    }

    /** The answer to the request of onCreate: shows the item asked for, which is not stored. */
    @Override
    public void handleSpecificNews(List<News> news) {
        // The check on mNews is made on the callback's thread, but mNews is set only inside the
        // posted task. The item must carry the same topic that onCreate requested.
        for (News n : news) {
            if (mNews == null && n.getTopic().equals(mTopic)) {
                runOnUiThread(() -> {
                    mNews = n;
                    // The reply is treated like a JSON-only item, which is not in the DB, so
                    // attachments are always downloaded and targets receive it as JSON.
                    mIsNormalNews = false;
                    showNews();
                });
            }
        }
    }

    /**
     * Fills every view of the item from mNews. It is called again by handleNewsUpdated to redraw
     * after an update, so it must not assume the views are empty.
     */
    private void initNews() {
        TextView title, time, source;

        title = findViewById(R.id.news_item_title_tv);
        time = findViewById(R.id.news_item_time_tv);
        source = findViewById(R.id.news_item_source_tv);
        mPlayView = findViewById(R.id.news_item_video_icon);
        mPlayIv = findViewById(R.id.news_item_video_icon_iv);
        mProgressBar = findViewById(R.id.news_item_video_progressbar);
        mImageView = findViewById(R.id.news_item_image_iv);

        // Taps on the header image go to OnMediaClickedListener, which opens the photo or the
        // downloaded video.
        mImageView.setOnClickListener(new OnMediaClickedListener());

        title.setText(mNews.getTitle());

        // A null text is turned into an empty string so that setText's HTML check never gets null.
        if (mNews.getText() == null) {
            setText("");
        } else {
            setText(mNews.getText());
        }

        // The timestamp is in seconds, not milliseconds, as the helper's name states.
        time.setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp().longValue()));
        source.setText(mNews.getCreatorName());

        mAttachmentPb = findViewById(R.id.attachment_pb);
        mAttachmentPbInterceptor = findViewById(R.id.attachment_pb_interceptor);

        if (mNews.getMedia() != null) {
            if (mNews.getMedia().getType() == MediaType.VIDEO) {
                // An item that is not from the DB has no local download record, so any status
                // carried in its JSON is replaced. This makes the video start with the download
                // icon.
                if (!mIsNormalNews) {
                    mNews.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }

                updateVideo();
            } else {
                mImageView.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.GONE);

                // Images that are not video are loaded straight from the media URL for the item's
                // topic. The placeholder is shown while loading and on error.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc(), mNews.getTopic()))
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mImageView);
            }
        } else {
            // With no media, both the image and the play overlay are removed from the layout.
            mImageView.setVisibility(View.GONE);
            mPlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before an item is loaded or before initNews has found the bar.
     */
    private void setVideoDownloadProgress() {
        if (mNews != null) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mNews.getDownloadProgress());
            }
        }
    }

    /**
     * Unlike the video bar, the value comes from the broadcast rather than from mNews.
     */
    private void setAttachmentDownloadProgress(int progress) {
        if (mNews != null) {
            if (mAttachmentPb != null) {
                mAttachmentPb.setVisibility(View.VISIBLE);
                mAttachmentPb.setProgress(progress);
            }
        }
    }

    /**
     * An HTML body goes to the WebView with the app's font styling, and plain text goes to the
     * TextView. Exactly one of the two stays visible.
     */
    private void setText(String text) {
        TextView textTv = findViewById(R.id.news_item_text_tv);
        WebView webview = findViewById(R.id.news_item_webview);

        if (DetectHtml.isHtml(text)) {
            webview.setVisibility(View.VISIBLE);
            textTv.setVisibility(View.GONE);

            String newsText = NewsHelper.getStyledFont(text);
            // A null base URL and history URL leave the page with no origin, and the content is
            // read as UTF-8 HTML.
            webview.loadDataWithBaseURL(null, newsText, "text/html", "utf-8", null);
        } else {
            webview.setVisibility(View.GONE);
            textTv.setVisibility(View.VISIBLE);
            // The plain branch reads mNews.getText again instead of the text argument. From
            // initNews this gives the same string, because null was already mapped to an empty
            // string.
            if (mNews.getText() == null) {
                textTv.setText("");
            } else {
                textTv.setText(mNews.getText());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All five receivers are registered again on each resume, because onPause unregisters them
        // and sets them to null.
        bindNewsUpdatedReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindDownloadProgressReceiver();
        bindSpecificNewsReceiver();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.getContext());
        // Cancels the notification with id 2 each time the screen comes to the front.
        notificationManagerCompat.cancel(2);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops any further callbacks from touching this screen
        // while it is paused.
        unbindNewsUpdatedReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindDownloadProgressReceiver();
        unbindSpecificNewsReceiver();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once the item is shown both keys are saved, so after recreation onCreate takes the DB
        // path whenever the item has a topic. This applies even if the screen was first opened by JSON only.
        if (mNews == null) {
            // Before the item has arrived, only the requested topic is kept, so a recreated screen
            // can repeat the request.
            outState.putString("topic", mTopic);
            return;
        }
        outState.putString("topic", mNews.getTopic());
        // The whole item is stored as JSON next to its topic. The JSON is read back only when the
        // topic is null.
        String json = new GsonBuilder().create().toJson(mNews);
        outState.putString("json", json);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so it replaces the mNews that onCreate built without
        // redrawing any views. With a topic, the DB lookup wins over the saved JSON.
        String topic = savedInstanceState.getString("topic");

        if (topic == null) {
            String json = savedInstanceState.getString("json", null);
            mNews = new GsonBuilder().create().fromJson(json, News.class);
        } else {
            mNews = DbManager.getInstance().getNewsWithTopic(topic);
        }
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.news_item_toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The grid is shown only when there is at least one attachment; a null or empty list hides the
     * header and the list.
     */
    private void initAtachments() {
        if (mNews != null && mNews.getAttachments() != null
                && mNews.getAttachments().size() > 0) {
            findViewById(R.id.attachments_header).setVisibility(View.VISIBLE);
            findViewById(R.id.attachments_rv).setVisibility(View.VISIBLE);

            RecyclerView rv = (RecyclerView) findViewById(R.id.attachments_rv);
            // Three columns, laid out top to bottom.
            StaggeredGridLayoutManager staggeredGridLayoutManager =
                    new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

            // Fix for gaps between staggered elements
            staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

            rv.setLayoutManager(staggeredGridLayoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            // The adapter reports taps back to this screen through onAttachmentClicked and
            // onAttachmentLongClicked.
            rv.setAdapter(new AttachmentsAdapter(mNews.getTopic(), mNews.getAttachments(), this));
        } else {
            findViewById(R.id.attachments_header).setVisibility(View.GONE);
            findViewById(R.id.attachments_rv).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the header video from mNews's download status, and does nothing for other media
     * types. It is called after clicks, progress events and stored files, so every case sets the
     * overlay, the progress bar and the thumbnail again.
     */
    private void updateVideo() {
        if (mNews.getMedia() != null && mNews.getMedia().getType() == MediaType.VIDEO) {
            switch (mNews.getMediaDownloadStatus()) {
                case NOT_DOWNLOADED:
                // A failed transfer is shown the same way as a video that was never downloaded, so
                // the user can start the download again.
                case TRANSMISSION_FAILED:
                    // show preview image
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(
                                    mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic()))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);

                    mProgressBar.setVisibility(View.GONE);
                    mPlayIv.setImageResource(R.drawable.ic_file_download);
                    mPlayView.setVisibility(View.VISIBLE);
                    mPlayView.setClickable(true);
                    mPlayView.setOnClickListener(v -> {
                        // Reloads from the DB so a download already started elsewhere is not
                        // started twice. If the topic is not in the DB, the current item is kept.
                        News stored = DbManager.getInstance().getNewsWithTopic(mNews.getTopic());
                        // For an item that is not in the DB, the lookup gives null and the shown
                        // item stays in use.
                        if (stored != null) {
                            mNews = stored;
                        }
                        // double check if it could be downloaded
                        if (mNews != null &&
                                (mNews.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED ||
                                mNews.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED)) {
                            // The download needs write access to external storage. Without it, the
                            // status is left unchanged and only a short toast is shown.
                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // The status is set before the download starts, and updateVideo
                                // hides the play overlay at once, so a second tap cannot start a
                                // second download.
                                mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                updateVideo();
                                // False is the last argument here. Attachments use the
                                // three-argument call in onAttachmentClicked.
                                MediaManager.getInstance().downloadMedia(mNews.getMedia().getSrc(),
                                        MessageType.NEWS_TEXT, mNews.getTopic(), false);
                            } else {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        MyApplication.getContext().getString(R.string.storage_permission_denied));
                            }
                        }
                    });
                    break;
                case DOWNLOADING:
                    // While downloading, only the progress bar shows over the preview, and the
                    // play overlay is hidden.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayView.setVisibility(View.GONE);

                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(
                                    mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic()))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);
                    break;
                case DOWNLOADED:
                    mProgressBar.setVisibility(View.GONE);
                    mPlayIv.setImageResource(R.drawable.ic_play_arrow);
                    mPlayView.setVisibility(View.VISIBLE);
                    // The play icon's own click handler is turned off once the video is stored.
                    mPlayView.setClickable(false);

                    // Uses the stored video file as the thumbnail. If that file cannot be loaded,
                    // it falls back to the remote preview image.
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mNews.getMedia().getSrc()))
                            .error(GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);

                    break;
            }
        }
    }

    @Override
    public void handleNewsUpdated(News news) {
        // Only a non-null update for the item shown here replaces mNews and redraws the views.
        if (news == null || mNews == null || news.getTopic() == null
                || !news.getTopic().equals(mNews.getTopic())) {
            return;
        }
        // The update is assigned on the broadcast thread, but the views are redrawn on the UI
        // thread.
        this.mNews = news;

        runOnUiThread(this::initNews);
    }

    @Override
    public void handleFileStoredMessage(String src, String id) {
        // The callback carries the stored file's src, and only that value decides between the two
        // branches. The id is not used.
        runOnUiThread(() -> {
            // Only the attachment the user tapped (mCurrentAttachment) is opened once it is stored,
            // and then cleared. Any other stored file may be the header video, which is redrawn.
            if (mCurrentAttachment == null || !src.equals(mCurrentAttachment.getSrc())) {
                // A file that is not the tapped attachment may be the header video, so updateVideo
                // redraws it from mNews's current status.
                updateVideo();
            } else {
                // after media has been downloaded intent the downloaded media
                mAttachmentPb.setVisibility(View.GONE);
                mAttachmentPbInterceptor.setVisibility(View.GONE);
                mAttachmentPb.setProgress(0);
                // The src reported by the store event is the attachment's own.
                mCurrentAttachment.setSrc(src);

                // Opens the attachment now that its file exists. mCurrentAttachment is then
                // cleared, so the next stored file is treated as the video again.
                showMedia(mCurrentAttachment);
                mCurrentAttachment = null;
            }
        });

    }

    @Override
    public void handleFileStoredErrorMessage(String src, String id) {
        runOnUiThread(() -> {
            // Any store error ends the attachment download. The bar and interceptor are hidden and
            // the pending attachment is dropped, whichever file failed.
            mAttachmentPb.setVisibility(View.GONE);
            mAttachmentPbInterceptor.setVisibility(View.GONE);
            mCurrentAttachment = null;
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
        });
    }

    @Override
    public void handleDownloadProgress(MessageType messageType, String srcId, String messageId, int progress) {
        runOnUiThread(() -> {
            // Progress is matched by topic only, so events for other items are ignored.
            // mCurrentAttachment decides whether the event belongs to the video or to the tapped
            // attachment.
            if (mNews != null && srcId.equals(mNews.getTopic())) {
                if (mCurrentAttachment == null) {
                    // it's video
                    mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    mNews.setDownloadProgress(progress);
                    updateVideo();
                    setVideoDownloadProgress();
                } else {
                    // it's attachment
                    setAttachmentDownloadProgress(progress);
                }
            }
        });
    }

    // ******************* //
    // REGISTER RECEIVERS
    // ******************* //

    private void bindNewsUpdatedReceiver() {
        // This receiver and the next two are given priority 1000 on their filters, which the
        // order-enabled broadcast manager can use to rank them. The progress and specific-news
        // filters keep the default priority.
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mNewsUpdatedRcv, filter);
    }

    private void unbindNewsUpdatedReceiver() {
        // The null check makes unbinding safe after onPause when onResume has not bound again, and
        // nulling allows a fresh bind next time.
        if (mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    private void bindDownloadProgressReceiver() {
        // Unlike the other binds, this one skips creation if a receiver already exists.
        if (mDownloadProgressRcv == null) {
            mDownloadProgressRcv = new DownloadProgressReceiver();
            mDownloadProgressRcv.registerHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).
                    registerReceiver(mDownloadProgressRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                            "FILE_DOWNLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindDownloadProgressReceiver() {
        if (mDownloadProgressRcv != null) {
            mDownloadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mDownloadProgressRcv);
            mDownloadProgressRcv = null;
        }
    }

    private void bindSpecificNewsReceiver() {
        mSpecificNewsRcv = new SpecificNewsReceiver();
        mSpecificNewsRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mSpecificNewsRcv,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_NEWS_INTENT"));
    }

    private void unbindSpecificNewsReceiver() {
        if (mSpecificNewsRcv != null) {
            mSpecificNewsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mSpecificNewsRcv);
            mSpecificNewsRcv = null;
        }
    }

    // ******************* //
    // MEDIA
    // ******************* //

    private void showMedia(BaseMedia media) {
        // Does nothing when the file is not in local storage. The type is then chosen from the
        // src: image, video, PDF when in-app display is on, or any other file.
        if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))) {
            DataUtils.FileType fileType = DataUtils.getFileTypeFromId(media.getSrc());

            if (fileType == DataUtils.FileType.IMAGE) {
                Intent intent = new Intent(this, AttachmentsActivity.class);

                // Items not stored in the DB are passed as JSON, so the target can locate the same
                // item even when it is not in the DB.
                if (!mIsNormalNews) {
                    String newsJson = new GsonBuilder().create().toJson(mNews);
                    intent.putExtra("json", newsJson);
                } else {
                    intent.putExtra("topic", mNews.getTopic());
                }

                // The image target receives the item plus the src of the tapped image.
                intent.putExtra("media_src", media.getSrc());
                startActivity(intent);
            } else if (fileType == DataUtils.FileType.VIDEO) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("media_src", media.getSrc());

                if (!mIsNormalNews) {
                    String newsJson = new GsonBuilder().create().toJson(mNews);
                    intent.putExtra("json", newsJson);
                } else {
                    intent.putExtra("topic", mNews.getTopic());
                }

                // Marks the video as belonging to a news item.
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);
            } else if (UiSettings.SHOW_PDF_IN_APP &&
                    DataUtils.getMimeType(media.getSrc()).equalsIgnoreCase("application/pdf")) {
                Intent intent = new Intent(this, PdfActivity.class);
                // Only the src is passed; PdfActivity receives no item.
                intent.putExtra("id", media.getSrc());
                startActivity(intent);
            } else {
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file is shared through a FileProvider content URI. Its authority is the
                // package name plus .provider, so for package p it is p.provider, and that name
                // must match the declared provider.
                File file = new File(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc(), false));
                Uri uri = FileProvider.getUriForFile(MyApplication.getContext(),
                        MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", file);
                // The wildcard MIME type leaves the choice of app to the system chooser. The read
                // flag lets that app open the URI.
                target.setDataAndType(uri, "*/*");
                startActivity(target);
            }
        }
    }

    @Override
    public void onAttachmentClicked(BaseMedia attachment) {
        // Only DB items that already have the file are opened at once. Items that are not in the
        // DB are always downloaded first, even if a file is present.
        if (mIsNormalNews && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(attachment.getType(),
                attachment.getSrc()))) {
            showMedia(attachment);
        } else {
            // Remembered so that the file-stored and progress callbacks can tell this download
            // from the header video's.
            mCurrentAttachment = attachment;
            mAttachmentPb.setProgress(0);
            mAttachmentPb.setVisibility(View.VISIBLE);
            // Shown with the bar until the file is stored or the store fails.
            mAttachmentPbInterceptor.setVisibility(View.VISIBLE);
            MediaManager.getInstance().downloadMedia(attachment.getSrc(), attachment.getType(),
                    mNews.getTopic());
        }
    }

    @Override
    public boolean onAttachmentLongClicked(BaseMedia attachment) {
        // A long press does the same as a tap and reports it as handled.
        onAttachmentClicked(attachment);
        return true;
    }

    /**
     * Handles taps on the header image. Nothing happens for an item without media or without a
     * topic.
     */
    public class OnMediaClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mNews.getMedia() != null) {
                if (mNews.getTopic() != null) {
                    switch (mNews.getMedia().getType()) {
                        case IMAGE:
                            Intent intent = new Intent(NewsActivity.this, PhotoActivity.class);
                            intent.putExtra("media_src", mNews.getMedia().getSrc());
                            intent.putExtra("topic", mNews.getTopic());
                            intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                            startActivity(intent);
                            break;
                        case VIDEO:
                            // A video opens only once it is stored. Taps during other states do
                            // nothing here, and the overlay's own listener handles the download.
                            if (mNews.getMediaDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                intent = new Intent(NewsActivity.this, VideoActivity.class);
                                intent.putExtra("media_src", mNews.getMedia().getSrc());
                                intent.putExtra("topic", mNews.getTopic());
                                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                                startActivity(intent);

                                // Playing the video marks the item read again.
                                NewsManager.sendNewsRead(null, mNews.getTopic());
                            }
                            break;
                    }
                }
            }
        }
    }
}
