/*
 * Builds a text news page from mNews and keeps it in step with media downloads. updateVideo draws
 * the video area from the news's download status. An attachment tap starts a download and records
 * the attachment in mCurrentAttachment. The file-stored, file-error and progress broadcasts use
 * that field to choose a path: when it is null, or the source is the video's, the event counts as
 * the video's; otherwise it belongs to the pending attachment. The progress receiver is bound and
 * unbound next to the base class's file receivers, so it too is live only on the shown page.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.NewsHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.AttachmentsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.AttachmentListener;

/**
 * Pager page of a text news item, as NewsActivity shows one: title, text (HTML in a web view),
 * image or video, attachments. Videos and attachments are downloaded on a tap; the download's
 * progress and end come as broadcasts.
 */
public class NewsFragment extends BaseNewsFragment implements NewsUpdatedHandler, AttachmentListener,
        FileStoredHandler, FileStoredErrorHandler, DownloadProgressHandler {

    /**
     * These views are found in initNews, so they stay null when mNews was null at view creation.
     */
    private ImageView mImageView;
    private ProgressBar mAttachmentPb;
    private View mAttachmentPbInterceptor;
    private ProgressBar mProgressBar;
    private ImageView mPlayIv;
    private View mPlayView;

    private DownloadProgressReceiver mDownloadProgressRcv;

    /**
     * Only one attachment download is tracked at a time; a second tap replaces the first. It is
     * cleared when the file is stored or fails.
     */
    private BaseMedia mCurrentAttachment;

    public static NewsFragment newInstance(String topic) {
        return withTopic(new NewsFragment(), topic);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_item, container, false);
        // With no news the inflated layout is returned unfilled, with no scroll listener.
        if (mNews != null) {
            initNews(view);
            initAttachments(view);
            initSkittles(view);

            // hide skittles on scroll down, show on scroll up
            NestedScrollView nsv = view.findViewById(R.id.scroll);
            // The direction is taken from the change of scrollY. Going from 200 to 300 hides the
            // skittles, and going from 300 to 200 shows them. Equal values change nothing.
            nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY < oldScrollY && !mSkittlesView.areSkittlesVisible()) {
                    mSkittlesView.showSkittles();
                } else if (scrollY > oldScrollY && mSkittlesView.areSkittlesVisible()) {
                    mSkittlesView.hideSkittles();
                }
            });
        }
        return view;
    }

    /**
     * This runs again on every handleNewsUpdated, so it resets all visibility, text and click
     * listeners from the current mNews each time.
     */
    private void initNews(View view) {
        mPlayView = view.findViewById(R.id.news_item_video_icon);
        mPlayIv = view.findViewById(R.id.news_item_video_icon_iv);
        mProgressBar = view.findViewById(R.id.news_item_video_progressbar);
        mImageView = view.findViewById(R.id.news_item_image_iv);
        mAttachmentPb = view.findViewById(R.id.attachment_pb);
        mAttachmentPbInterceptor = view.findViewById(R.id.attachment_pb_interceptor);
        mImageView.setOnClickListener(new OnMediaClickedListener());

        ((TextView) view.findViewById(R.id.news_item_title_tv)).setText(mNews.getTitle());
        ((TextView) view.findViewById(R.id.news_item_time_tv)).setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp()));
        ((TextView) view.findViewById(R.id.news_item_source_tv)).setText(mNews.getCreatorName());

        // A null text is shown as empty plain text.
        String text = mNews.getText() == null ? "" : mNews.getText();
        TextView textTv = view.findViewById(R.id.news_item_text_tv);
        WebView webview = view.findViewById(R.id.news_item_webview);
        if (DetectHtml.isHtml(text)) {
            webview.setVisibility(View.VISIBLE);
            textTv.setVisibility(View.GONE);
            webview.loadDataWithBaseURL(null, NewsHelper.getStyledFont(text), "text/html", "utf-8", null);
        } else {
            webview.setVisibility(View.GONE);
            textTv.setVisibility(View.VISIBLE);
            textTv.setText(text);
        }

        // No media hides the image and play views. A video goes through updateVideo's download
        // states. Any other media type is loaded as a preview image.
        if (mNews.getMedia() == null) {
            mImageView.setVisibility(View.GONE);
            mPlayView.setVisibility(View.GONE);
        } else if (mNews.getMedia().getType() == MediaType.VIDEO) {
            updateVideo();
        } else {
            mImageView.setVisibility(View.VISIBLE);
            mPlayView.setVisibility(View.GONE);
            loadPreview(mNews.getMedia().getSrc());
        }
    }

    /**
     * The Glide URL is built from the source and the news topic. The placeholder is shown while
     * loading and again if loading fails.
     */
    private void loadPreview(String src) {
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getNewsMediaGlideUrl(src, mNews.getTopic()))
                .error(R.drawable.uplink_image_placeholder)
                .placeholder(R.drawable.uplink_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(mImageView);
    }

    private void initAttachments(View view) {
        // An empty attachment list is treated the same as a null one, so the header and list are
        // hidden.
        boolean hasAttachments = mNews.getAttachments() != null && mNews.getAttachments().size() > 0;
        view.findViewById(R.id.attachments_header).setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
        RecyclerView rv = view.findViewById(R.id.attachments_rv);
        rv.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
        if (hasAttachments) {
            // The attachments are shown in three vertical columns.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            rv.setLayoutManager(layoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(new AttachmentsAdapter(mNews.getTopic(), mNews.getAttachments(), this));
        }
    }

    /**
     * Shows the video area for the video's download state: preview with a download button, the
     * progress, or the stored video's first frame with a play icon.
     */
    private void updateVideo() {
        // This is also reached from broadcasts and from the download tap, so it returns when no
        // view was built or the media is not a video.
        if (mImageView == null || mNews.getMedia() == null || mNews.getMedia().getType() != MediaType.VIDEO) {
            return;
        }
        mImageView.setVisibility(View.VISIBLE);
        switch (mNews.getMediaDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                // The preview is a separate file whose name adds "-preview.jpeg" to the video
                // source; source "v1" gives "v1-preview.jpeg".
                loadPreview(mNews.getMedia().getSrc() + "-preview.jpeg");
                mProgressBar.setVisibility(View.GONE);
                mPlayIv.setImageResource(R.drawable.ic_file_download);
                mPlayView.setVisibility(View.VISIBLE);
                mPlayView.setOnClickListener(v -> {
                    // Read again, so a download started elsewhere is not started twice.
                    News news = DbManager.getInstance().getNewsWithTopic(mNews.getTopic());
                    if (news != null && (news.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED
                            || news.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED)) {
                        mNews = news;
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // The status is set on this in-memory copy before the download starts,
                            // so updateVideo switches straight to the progress state.
                            mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            updateVideo();
                            MediaManager.getInstance().downloadMedia(mNews.getMedia().getSrc(), MessageType.NEWS_TEXT, mNews.getTopic(), false);
                        } else {
                            Toaster.showToastShort(getRootView(), R.string.storage_permission_denied);
                        }
                    }
                });
                break;
            case DOWNLOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.GONE);
                loadPreview(mNews.getMedia().getSrc() + "-preview.jpeg");
                break;
            case DOWNLOADED:
                mProgressBar.setVisibility(View.GONE);
                mPlayIv.setImageResource(R.drawable.ic_play_arrow);
                mPlayView.setVisibility(View.VISIBLE);
                // In the downloaded state the play icon takes no taps. Opening the video is left
                // to OnMediaClickedListener on the image.
                mPlayView.setOnClickListener(null);
                mPlayView.setClickable(false);
                // The first frame comes from the stored video file. If that cannot be loaded, the
                // remote preview image is used instead.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mNews.getMedia().getSrc()))
                        .error(GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic())))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mImageView);
                break;
        }
    }

    @Override
    void bindReceivers() {
        super.bindReceivers();
        // If the file receivers were already bound, the progress receiver is too, so returning
        // here avoids registering it twice.
        if (!bindFileReceivers(this)) return;
        mDownloadProgressRcv = new DownloadProgressReceiver();
        mDownloadProgressRcv.registerHandler(this);
        register(mDownloadProgressRcv, "FILE_DOWNLOAD_PROGRESS_INTENT");
    }

    @Override
    void unbindReceivers() {
        super.unbindReceivers();
        // The progress receiver exists only when the file group did, so it is released only then.
        if (!unbindFileReceivers()) return;
        mDownloadProgressRcv.unregisterHandler(this);
        unregister(mDownloadProgressRcv);
        mDownloadProgressRcv = null;
    }

    @Override
    public void handleNewsUpdated(News news) {
        // Unlike the base class, this compares topics with case.
        if (news != null && news.getTopic().equals(mTopic)) {
            runOnUiThread(() -> {
                mNews = news;
                // If the view exists, the whole content is rebuilt from the new news item.
                if (getView() != null) initNews(getView());
            });
        }
    }

    @Override
    public void handleFileStoredMessage(String src, String topic) {
        // This also rejects a null topic, since equals returns false for null.
        if (!mTopic.equals(topic)) return;
        runOnUiThread(() -> {
            // A pending attachment does not capture the event when the stored source matches the
            // video's source.
            if (mCurrentAttachment == null || isVideoSrc(src)) {
                // The stored file is the video: its state is in the database.
                News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                if (news != null) mNews = news;
                updateVideo();
            } else {
                mAttachmentPb.setVisibility(View.GONE);
                mAttachmentPbInterceptor.setVisibility(View.GONE);
                mAttachmentPb.setProgress(0);
                // The attachment is pointed at the stored source before it is opened, and the
                // tracking field is then cleared so the next event counts as the video's.
                mCurrentAttachment.setSrc(src);
                if (getActivity() != null) AttachmentsAdapter.showAttachment(getActivity(), mNews, true, mCurrentAttachment);
                mCurrentAttachment = null;
            }
        });
    }

    @Override
    public void handleFileStoredErrorMessage(String src, String topic) {
        if (!mTopic.equals(topic)) return;
        runOnUiThread(() -> {
            if (mCurrentAttachment == null || isVideoSrc(src)) {
                News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                if (news != null) mNews = news;
                // Only a download that is in progress is marked as failed. A status read from the
                // database that is already final is kept as it is.
                if (mNews.getMediaDownloadStatus() == MediaDownloadStatus.DOWNLOADING) {
                    mNews.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                }
                updateVideo();
                ErrorMessageHelper.showErrorMessage(getRootView(), StatusCode.UNKNOWN_ERROR, MessageType.VIDEO);
                return;
            }
            // Clearing the pending attachment lets a later tap start a fresh download.
            mCurrentAttachment = null;
            mAttachmentPb.setVisibility(View.GONE);
            mAttachmentPbInterceptor.setVisibility(View.GONE);
            ErrorMessageHelper.showErrorMessage(getRootView(), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
        });
    }

    private boolean isVideoSrc(String src) {
        return mNews != null && mNews.getMedia() != null && mNews.getMedia().getType() == MediaType.VIDEO
                && mNews.getMedia().getSrc() != null && mNews.getMedia().getSrc().equals(src);
    }

    @Override
    public void handleDownloadProgress(MessageType messageType, String topic, String id, int progress) {
        // The event is routed only by whether an attachment is pending. With none pending,
        // progress is taken as the video's, which forces the DOWNLOADING state before the bar is
        // set.
        if (mTopic.equals(topic)) runOnUiThread(() -> {
            if (mCurrentAttachment == null) {
                mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                updateVideo();
                mProgressBar.setProgress(progress);
            } else {
                mAttachmentPb.setVisibility(View.VISIBLE);
                mAttachmentPb.setProgress(progress);
            }
        });
    }

    @Override
    public void onAttachmentClicked(BaseMedia attachment) {
        // An attachment already in storage opens directly. Otherwise the progress bar and its
        // interceptor view are shown, and the download is started.
        if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(attachment.getType(), attachment.getSrc()))) {
            AttachmentsAdapter.showAttachment(requireActivity(), mNews, true, attachment);
        } else {
            mCurrentAttachment = attachment;
            mAttachmentPb.setProgress(0);
            mAttachmentPb.setVisibility(View.VISIBLE);
            mAttachmentPbInterceptor.setVisibility(View.VISIBLE);
            MediaManager.getInstance().downloadMedia(attachment.getSrc(), attachment.getType(), mNews.getTopic());
        }
    }

    /**
     * A long press acts like a tap (AttachmentListener's long-click callback, as NewsActivity has it).
     */
    public boolean onAttachmentLongClicked(BaseMedia attachment) {
        // Returning true marks the long press as handled.
        onAttachmentClicked(attachment);
        return true;
    }

    /**
     * Images open in the photo screen; a video opens in the player once it is downloaded.
     */
    private class OnMediaClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap on a video that is not yet downloaded opens nothing; downloading starts from
            // the play view instead.
            if (mNews.getMedia() == null) return;
            Intent intent = null;
            if (mNews.getMedia().getType() == MediaType.IMAGE) {
                intent = new Intent(getActivity(), PhotoActivity.class);
            } else if (mNews.getMedia().getType() == MediaType.VIDEO && mNews.getMediaDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                intent = new Intent(getActivity(), VideoActivity.class);
                // Opening a downloaded video sends the read message again, apart from the one sent
                // in bindReceivers.
                NewsManager.sendNewsRead(null, mNews.getTopic());
            }
            if (intent != null) {
                // Both screens get the media source, the topic and the NEWS_TEXT message type
                // under the same keys.
                intent.putExtra("media_src", mNews.getMedia().getSrc());
                intent.putExtra("topic", mNews.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);
            }
        }
    }
}
