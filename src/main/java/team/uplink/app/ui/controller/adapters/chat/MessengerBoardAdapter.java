/*
 * Binds chat messages to RecyclerView rows for a board whose list keeps the newest message at
 * index 0 and the oldest at the last index, so newer messages go in at the front and older pages
 * are appended at the end. Each text, image, video, file and audio bind method first runs the
 * shared self or other header setup. It then switches on the message's send status and download
 * status to pick the image source, placeholder, progress and download-button visibility. Binding
 * can change state itself: an undownloaded image or audio message may be marked DOWNLOADING and
 * handed to MediaManager, or marked TRANSMISSION_FAILED with a manual download button. Long clicks
 * on cards and media areas come back through this adapter to the listener given at construction.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.TextHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

/**
 * Concrete adapter over BaseMessengerAdapter. It fills in the per-type bind hooks and the
 * list-change methods. It is also the View.OnLongClickListener attached to each card bound through
 * setBaseInfo and to the image, video and file media areas.
 */
public class MessengerBoardAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {

    /**
     * Takes the backing list and six callbacks and passes them all to BaseMessengerAdapter in the
     * same order. No fields are declared here, so mMessages and the listener fields used below
     * come from the base class.
     */
    public MessengerBoardAdapter(List<CommMessage> messages,
                                 LatestMessageVisibleListener latestMessageVisibleListener,
                                 View.OnClickListener goneListener,
                                 LongClickedOnMessageListener longClickedOnMessageListener,
                                 View.OnClickListener replyViewListener,
                                 View.OnClickListener quoteListener,
                                 MediaPlayerHolder.OnCompletionListener onCompletionListener) {
        super(
                messages,
                latestMessageVisibleListener,
                goneListener,
                longClickedOnMessageListener,
                replyViewListener,
                quoteListener,
                onCompletionListener
        );
    }

    /**
     * Returns a bound for loading older messages: one less than the timestamp of the last, oldest
     * item. For example, a list whose oldest message has timestamp 1000 gives 999. An empty list
     * has nothing to derive from, so a fixed constant is returned instead.
     */
    @Override
    public long getOldestTimestamp() {
        if (mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
        } else
            return 4102358400000000L;
    }

    /**
     * Prepends a batch at index 0 and keeps the batch's own order, so [a, b] on top of [c, d]
     * gives [a, b, c, d]. To keep the newest message at index 0, the batch must already be ordered
     * newest first. Null or empty input changes nothing and returns 0; otherwise the number of
     * inserted rows is returned.
     */
    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            mMessages.addAll(0, messages);
            // The insert notification is sent inline, right after the list changes, so
            // RecyclerView never sees the new size before it is notified.
            notifyItemRangeInserted(0, messages.size());
            return messages.size();
        } else
            return 0;
    }

    /**
     * Replaces the whole list with the given one. A null argument leaves the current rows
     * untouched and returns 0. An empty non-null list clears every row and also returns 0.
     */
    @Override
    public int updateMessages(List<CommMessage> messages) {
        int oldVolume = 0;
        if (messages != null) {
            // The old size has to be read before clear(), because it is the count of rows reported
            // as removed.
            oldVolume = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);
            // Reports all old rows removed and all new rows inserted, with no per-item diff. For
            // example, 5 old rows and 3 new ones give remove(0, 5) then insert(0, 3), mirroring
            // clear() followed by addAll().
            notifyItemRangeRemoved(0, oldVolume);
            notifyItemRangeInserted(0, messages.size());
            return messages.size();
        } else
            return 0;
    }

    @Override
    public void showTypingIndicator(boolean show) {
    }

    @Override
    public void removeMessagesFromUser(String publickey) {
    }

    /**
     * Reads index 0, which holds the newest message. The value -1 signals an empty list, so
     * callers should check for it before treating the result as a time.
     */
    @Override
    public long getNewestTimestamp() {
        if (mMessages.size() > 0) {
            return mMessages.get(0).getTimestamp();
        } else
            return -1;
    }

    /**
     * Puts one message at the front and notifies just that row; null is rejected with false and no
     * change. No neighbouring row is re-bound, because prepending does not change which row is
     * last and so carries the extra top margin.
     */
    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {
            mMessages.add(0, message);
            notifyItemInserted(0);
            return true;
        } else
            return false;
    }

    /**
     * Appends a page of older messages after the current oldest one. Null or empty input returns 0
     * with no change. Otherwise the page size is returned at once, before the adapter has been
     * notified.
     */
    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            // The old size becomes the index of the first appended row, and that index minus one
            // is the row that used to be last.
            int newStartIndicatorPosition = mMessages.size();
            mMessages.addAll(mMessages.size(), messages);
            // Notifications are posted through a Handler built on the calling thread's Looper, so
            // they run on a later pass of that loop, after the list already holds the new items.
            // The no-argument Handler constructor throws on a thread that has no Looper.
            new Handler().post(() -> {
                // The former last row is re-bound because it carried the 140dp top margin given to
                // the last position, and after the append it must lose that margin. With 10
                // existing rows and 4 appended, row 9 is changed and rows 10 to 13 are inserted. A
                // list that was empty before has no such row, hence the check.
                if (newStartIndicatorPosition > 0) {
                    notifyItemChanged(newStartIndicatorPosition - 1);
                }
                notifyItemRangeInserted(newStartIndicatorPosition, messages.size());
            });
            return messages.size();
        } else
            return 0;
    }

    @Override
    protected void setHeaderView(HeaderViewHolder holder) {
    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position, String message) {
        // The oldest message, at the last position, gets an extra 140dp top margin so it sits
        // clear of whatever overlays the top of the board. Holders in other positions get a zero
        // margin, so a recycled holder does not keep the gap.
        if (position == mMessages.size() - 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.mCardView.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(140);
            holder.mCardView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.mCardView.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(0);
            holder.mCardView.setLayoutParams(layoutParams);
        }
        holder.mMessageTv.setText(message);
    }

    /**
     * Reads the message id and author from the view tags keyed by R.string.tag_msg_id and
     * R.string.tag_msg_user_id, and passes both to the long-click listener. A view without those
     * tags passes null, and a non-String tag fails the cast. Returning true marks the long click
     * as handled, so a click listener on the same view does not also fire when the finger lifts.
     */
    @Override
    public boolean onLongClick(View v) {
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String author = (String) v.getTag(R.string.tag_msg_user_id);
        mLongClickedOnMessageListener.onLongClickedOnMessage(messageId, author);
        return true;
    }

    /**
     * An own text message gets the self header, its text through setMessageTv with a suffix string
     * that differs from the one used for others' messages, and a link preview for this row.
     */
    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage message) {
        setBaseSelfInfo(holder, position, message);
        setMessageTv(holder, message, " up");
        setRichLinkPreview(position, holder);
    }

    /**
     * Same sequence for another user's text, except that the header goes through setBaseOtherInfo,
     * which can also show the author, and the other suffix string is passed.
     */
    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, TextMessage message) {
        setBaseOtherInfo(holder, position, message);
        setMessageTv(holder, message, " i");
        setRichLinkPreview(position, holder);
    }

    /**
     * Chooses the picture and indicators for an own image in two stages. The send status splits
     * SIGNED and PENDING, SEALED, and DELIVERED; inside those, the download status picks the
     * indicators. Before delivery the picture loads straight from getMediaSrc. After delivery it
     * loads from the local storage path once downloaded, and otherwise shows a placeholder.
     */
    @Override
    protected void setImageSelfView(ImageSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        switch (message.getStatus()) {
            case SIGNED:
            case PENDING:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                // Across this file, setDownloadVisibility gets VISIBLE as its first argument when
                // a transfer is starting or running, and VISIBLE as its second when mDownloadView
                // is made clickable or shows the play icon. While sending, all three upload states
                // show the first and a failed upload shows neither.
                switch (message.getDownloadStatus()) {
                    case UPLOADED:
                    case NOT_UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                }
                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                        // Auto-download needs both the image preference and the
                        // WRITE_EXTERNAL_STORAGE permission. The preference counts as on when it
                        // has never been set, because of the default true. If either is missing,
                        // the row falls back to a manual download button.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true) && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // The status is flipped to DOWNLOADING before the download is
                            // requested. A later re-bind of this row then lands in the DOWNLOADING
                            // case, which shows a placeholder and starts nothing.
                            message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                        } else {
                            // Marking the message TRANSMISSION_FAILED sends later binds to the
                            // failed case. That case shows the tappable download view without
                            // checking the preference or permission again.
                            message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                            setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                            // The message id is stored as the view's tag and read back in the
                            // click handler. The listener therefore captures no message and always
                            // acts on the id this recycled holder was last bound with.
                            holder.mDownloadView.setTag(message.getId());
                            holder.mDownloadView.setClickable(true);
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                            // Tapping passes the id to setMediaDownloading. The tag and listener
                            // are set again on each bind because holders are reused for other
                            // messages.
                            holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        }
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    // An image already downloading shows only the placeholder and requests
                    // nothing, which is what the earlier flip to DOWNLOADING relies on.
                    case DOWNLOADING:
                        holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        // A downloaded image loads from the path that MediaUtils.Storage derives
                        // for this message, not from the remote source.
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                }
                break;
        }
        // This tail runs whatever the status: it sizes the media area, attaches this adapter as
        // its long-click listener and sets the caption.
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        setCaption(holder, message);
    }

    /**
     * Another user's image has no send-status stage, so only the download status is switched on.
     * The layout and long-click listener are set before the switch here, while the self variant
     * sets them after it; both end with the caption.
     */
    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                // Same auto-download rule as for own images. If the download is requested, the
                // message is flagged DOWNLOADING first, so re-binds while it runs do not request
                // it again.
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true) && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                    holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                } else {
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                }
                break;
            // A failed or declined download keeps the placeholder and offers the manual button
            // carrying the message id.
            case TRANSMISSION_FAILED:
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            // While downloading, the first indicator shows over the placeholder. In this method
            // the stored image is loaded only when a bind sees DOWNLOADED.
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
        }
        setCaption(holder, message);
    }

    /**
     * Own videos follow the same send-status stages as own images, but at rest they show the play
     * icon. UPLOADED during sending, SEALED, and DOWNLOADED after delivery all set mDownloadIv to
     * ic_play_arrow and make mDownloadView not clickable.
     */
    @Override
    protected void setVideoSelfView(VideoSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        switch (message.getStatus()) {
            case SIGNED:
            case PENDING:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                switch (message.getDownloadStatus()) {
                    case UPLOADED:
                        // An uploaded own video shows the play icon in the download view, which is
                        // made not clickable so it acts only as a marker.
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case NOT_UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                }
                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setClickable(false);
                break;
            case DELIVERED:
                // This method never calls downloadChatMedia. For NOT_DOWNLOADED it shows a remote
                // thumbnail from MediaUtils.getChatMessageGlideUrl plus a manual download button,
                // and the download starts only when the user taps it.
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    // During the download the remote thumbnail stays visible, and the download
                    // view is made not clickable while the transfer runs.
                    case DOWNLOADING:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mDownloadView.setClickable(false);
                        break;
                    // Once downloaded, the thumbnail comes from the local file and the play icon
                    // replaces the download icon.
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                }
                break;
        }
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        setCaption(holder, message);
    }

    /**
     * Another user's video switches on download status alone and, like the own-video case, never
     * calls downloadChatMedia. The user has to tap the download view, which passes the message id
     * to setMediaDownloading.
     */
    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case TRANSMISSION_FAILED:
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            // The remote thumbnail loads here as well as in NOT_DOWNLOADED, so a row re-bound
            // mid-download keeps its picture instead of a placeholder.
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setClickable(false);
                // For others' videos, the DOWNLOADED case loads the thumbnail from the local file,
                // as in the own-video case.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
        }
        setCaption(holder, message);
    }

    /**
     * Own files show a text label built from the media source by TextHelper.getFileText and an
     * image set through setFileImage. Like videos, files are not auto-downloaded in this method;
     * delivered files not yet downloaded offer the manual download button.
     */
    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        holder.mTextTv.setText(TextHelper.getFileText(message.getMediaSrc()));
        switch (message.getStatus()) {
            case SIGNED:
            case PENDING:
                setFileImage(holder.mImageView, message.getMediaSrc());
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                switch (message.getDownloadStatus()) {
                    case UPLOADED:
                    case NOT_UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                }
                break;
            case SEALED:
                setFileImage(holder.mImageView, message.getMediaSrc());
                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                    case TRANSMISSION_FAILED:
                        // Before download, the file image is derived from the remote URL that
                        // MediaUtils.getChatMessageGetUrl builds from the source and topic. After
                        // download it comes from the local storage path.
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message));
                        break;
                }
                break;
        }
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        setCaption(holder, message);
    }

    /**
     * Another user's file uses the same download-status handling as the delivered branch of the
     * own-file case, with two differences. DOWNLOADING shows the first indicator instead of hiding
     * both, and no icon is set on mDownloadIv.
     */
    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        holder.mTextTv.setText(TextHelper.getFileText(message.getMediaSrc()));
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message));
                break;
        }
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        setCaption(holder, message);
    }

    /**
     * An own audio clip is playable only after delivery and download. Every branch of the switch
     * except DOWNLOADED with an existing file disables mAudioView.
     */
    @Override
    protected void setAudioSelfView(AudioViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        switch (message.getStatus()) {
            case SIGNED:
            case PENDING:
                holder.mAudioView.setEnabled(false);
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADED:
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                }
                break;
            case SEALED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                holder.mAudioView.setEnabled(false);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mAudioView.setEnabled(false);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        holder.mAudioView.setEnabled(false);
                        break;
                    case DOWNLOADED:
                        // The DOWNLOADED flag is checked against the file system. If the file at
                        // the storage path is gone, the row runs the auto-download decision again,
                        // so a deleted file is either fetched again or turned into a manual
                        // download.
                        if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(message))) {
                            setDownloadVisibility(holder, View.GONE, View.GONE);
                            // The target path and message id are set before the view is enabled,
                            // so the enabled view already points at this message's file.
                            holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(message), message.getId());
                            holder.mAudioView.setEnabled(true);
                        } else {
                            // Audio has its own preference key, separate from the image one, and
                            // it also defaults to true.
                            if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true) && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                                holder.mAudioView.setEnabled(false);
                                MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                            } else {
                                message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                                holder.mDownloadView.setTag(message.getId());
                                holder.mDownloadView.setClickable(true);
                                holder.mAudioView.setEnabled(false);
                                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                            }
                        }
                        break;
                }
                break;
        }
        setCaption(holder, message);
    }

    /**
     * Another user's audio is auto-downloaded on its first bind when the audio preference and
     * storage permission allow it; otherwise it is marked TRANSMISSION_FAILED with a manual
     * button. mAudioView is enabled only for DOWNLOADED with the file present.
     */
    @Override
    protected void setAudioOtherView(AudioViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true) && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                    holder.mAudioView.setEnabled(false);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                } else {
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mAudioView.setEnabled(false);
                    holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                }
                break;
            case TRANSMISSION_FAILED:
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mAudioView.setEnabled(false);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mAudioView.setEnabled(false);
                break;
            case DOWNLOADED:
                // As for own audio, a DOWNLOADED status whose file no longer exists is treated
                // like NOT_DOWNLOADED, and the status is rewritten to DOWNLOADING or
                // TRANSMISSION_FAILED.
                if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(message))) {
                    setDownloadVisibility(holder, View.GONE, View.GONE);
                    holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(message), message.getId());
                    holder.mAudioView.setEnabled(true);
                } else {
                    if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true) && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mAudioView.setEnabled(false);
                        MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                    } else {
                        message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mAudioView.setEnabled(false);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                    }
                }
                break;
        }
        setCaption(holder, message);
    }

    /**
     * Header setup for own messages: common fields through setBaseInfo, the send-status indicator,
     * then the header with false for the author flag. setForwardedFrom runs during argument
     * evaluation, before setMessageHeaderView, and its result becomes the forwarded flag. A
     * message counts as quoting when its quoted id is non-null and non-empty. position must index
     * the same message as the argument, since the forwarded parts read from mMessages.
     */
    private void setBaseSelfInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        setMessageHeaderView(
                false,
                setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder),
                message.getQuotedMessageId() != null && message.getQuotedMessageId().length() > 0,
                holder);
        setForwardView(mMessages.get(position), holder, true);
    }

    /**
     * Header setup for other users' messages. setForwardedFrom and setUserView are called in that
     * order before the header is configured, and their results become the forwarded and author
     * flags. No status indicator is set for others' messages.
     */
    private void setBaseOtherInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        boolean forwardedView = setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        boolean pubKeyView = setUserView(position, holder);
        setMessageHeaderView(
                pubKeyView,
                forwardedView,
                message.getQuotedMessageId() != null && message.getQuotedMessageId().length() > 0,
                holder);
        setForwardView(mMessages.get(position), holder, false);
    }

    /**
     * Steps shared by every self and other bind: top margin by position, time, card appearance,
     * this adapter as the card's long-click listener, done marks and the quoted view. Done marks
     * read from mMessages at position; the other steps use the passed message.
     */
    private void setBaseInfo(BaseViewHolder holder, int position, CommMessage message) {
        setMarginTop(position, holder.mMessageHeader);
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        holder.mCardView.setOnLongClickListener(this);
        setDoneMarks(mMessages.get(position), holder);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Gives the last position, which holds the oldest message, a 140dp top margin on the message
     * header and resets every other position to 0dp. With 10 messages, position 9 gets the margin,
     * and the re-bind posted by addOlderMessages clears it once more rows are appended. The cast
     * requires MarginLayoutParams; other params would throw ClassCastException.
     */
    private void setMarginTop(int position, View messageHeader) {
        if (position == mMessages.size() - 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) messageHeader.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(140);
            messageHeader.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) messageHeader.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(0);
            messageHeader.setLayoutParams(layoutParams);
        }
    }

    /**
     * The row count equals the list size, so positions map one-to-one to mMessages indexes. The
     * position-based checks above, such as the last-row margin, rely on that.
     */
    @Override
    public int getItemCount() {
        return mMessages.size();
    }

}
