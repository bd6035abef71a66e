/*
 * Binds every message row of a group chat: each type-specific setter first runs a shared base step
 * (time, card, done marks, quote, unread mark), then the self or other header step, then a media
 * step chosen by the message's download status. The unread mark index is state shared between
 * updateUnreadCount, which moves it as messages arrive, and checkUnread, which reads it on every
 * bind. The typing row is a placeholder message inserted into and removed from the same list the
 * rows are bound from. Media download buttons carry the message id in their view tag, so taps
 * resolve the message at click time.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.TextHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

/**
 * Adapter of the chats of groups (one-on-one, user, tag and peer groups). It binds every kind of
 * message row, keeps the typing row at index 0 while someone types and marks the oldest unread
 * message. The list is sorted newest first.
 */
public abstract class MessengerGroupAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {

    /**
     * Position of the oldest unread message, -1 when all are read.
     */
    private int mUnreadSinceIndex;

    /**
     * True: the messages of other users show their sender's name and picture (a chat of more than
     * two); false: they show none (a one-on-one chat).
     */
    private final boolean mFocusMode;

    protected MessengerGroupAdapter(List<CommMessage> messages, LatestMessageVisibleListener latestMessageVisibleListener,
                                    View.OnClickListener onMediaClickListener,
                                    LongClickedOnMessageListener longClickedOnMessageListener,
                                    View.OnClickListener onForwardClickListener,
                                    View.OnClickListener onQuoteClickListener,
                                    MediaPlayerHolder.OnCompletionListener onCompletionListener,
                                    int unreadSinceIndex, boolean focusMode) {
        super(messages, latestMessageVisibleListener, onMediaClickListener, longClickedOnMessageListener,
                onForwardClickListener, onQuoteClickListener, onCompletionListener);
        // The adapter moves this mark only through updateUnreadCount; binding reads it but never
        // changes it.
        mUnreadSinceIndex = unreadSinceIndex;
        mFocusMode = focusMode;
    }

    /**
     * Called before a new message goes on top: one of this user's own ends the unread part, one
     * of someone else moves the unread mark down by one.
     */
    protected void updateUnreadCount(boolean fromMyself) {
        if (fromMyself) {
            // Once cleared to -1 it stays there, because the branch below only moves a mark that
            // is 0 or more.
            mUnreadSinceIndex = -1;
        } else if (mUnreadSinceIndex >= 0) {
            // The existing rows shift down one place under the new message, so the mark follows
            // them: a mark at 2 becomes 3 and still points at the same message.
            mUnreadSinceIndex++;
        }
    }

    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        // Null or empty input adds nothing and returns 0 without notifying the view.
        if (messages != null && messages.size() > 0) {
            // Walks from the last element to the first, so the element at index 0 of the input is
            // added last and ends up on top.
            for (int i = messages.size() - 1; i >= 0; i--) {
                addNewerMessage(messages.get(i));
            }
            // The returned count is the input size, not a count of rows that addNewerMessage
            // actually placed.
            return messages.size();
        }
        return 0;
    }

    @Override
    public void showTypingIndicator(boolean show) {
        // The typingVisible checks make repeated calls with the same flag do nothing, so at most
        // one typing row is inserted, and index 0 is removed only when it is reported as the
        // typing row.
        if (show && !typingVisible()) {
            mMessages.add(0, new TypingChatMessage());
            notifyItemInserted(0);
        } else if (!show && typingVisible()) {
            mMessages.remove(0);
            notifyItemRemoved(0);
        }
    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position, String text) {
        // Admin rows show only the text, with no time, status, sender or media.
        holder.mMessageTv.setText(text);
    }

    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage message) {
        setSelfInfo(holder, position, message);
        setMessageTv(holder, message, TIME_SELF_SEPARATOR);
        setRichLinkPreview(position, holder);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, TextMessage message) {
        setOtherInfo(holder, position, message);
        setMessageTv(holder, message, TIME_OTHER_SEPARATOR);
        setRichLinkPreview(position, holder);
    }

    @Override
    protected void setImageSelfView(ImageSelfViewHolder holder, int position, MediaMessage message) {
        setSelfInfo(holder, position, message);
        setPictureMedia(holder, holder.mImageView, holder.mImageLayout, message);
    }

    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage message) {
        setOtherInfo(holder, position, message);
        setPictureMedia(holder, holder.mImageView, holder.mImageLayout, message);
    }

    @Override
    protected void setVideoSelfView(VideoSelfViewHolder holder, int position, MediaMessage message) {
        setSelfInfo(holder, position, message);
        setPictureMedia(holder, holder.mImageView, holder.mImageLayout, message);
    }

    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage message) {
        setOtherInfo(holder, position, message);
        setPictureMedia(holder, holder.mImageView, holder.mImageLayout, message);
    }

    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage message) {
        setSelfInfo(holder, position, message);
        holder.mTextTv.setText(TextHelper.getFileText(message.getMediaSrc()));
        setFileImage(holder.mImageView, message.getMediaSrc());
        setFileMedia(holder, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage message) {
        setOtherInfo(holder, position, message);
        holder.mTextTv.setText(TextHelper.getFileText(message.getMediaSrc()));
        setFileImage(holder.mImageView, message.getMediaSrc());
        setFileMedia(holder, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    @Override
    protected void setAudioSelfView(AudioViewHolder holder, int position, MediaMessage message) {
        setSelfInfo(holder, position, message);
        setAudioMedia(holder, message);
    }

    @Override
    protected void setAudioOtherView(AudioViewHolder holder, int position, MediaMessage message) {
        setOtherInfo(holder, position, message);
        setAudioMedia(holder, message);
    }

    /**
     * The parts of a row of this user's own message.
     */
    private void setSelfInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        // Own messages never show a sender, so the header gets false for that part; it still
        // reflects forwarding and quoting.
        setMessageHeaderView(false, setForwardedFrom(message.getForwardedFrom(), holder), isQuoting(message), holder);
        // The true flag marks the row as this user's own for the forward view.
        setForwardView(message, holder, true);
    }

    /**
     * The parts of a row of another user's message; the sender is shown in focus mode only.
     */
    private void setOtherInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        // Stored first because setForwardedFrom reports whether a forwarded label was shown, and
        // that result feeds the header below.
        boolean forwarded = setForwardedFrom(message.getForwardedFrom(), holder);
        boolean userShown = false;
        if (mFocusMode) {
            // setUserView reports whether it showed the sender, which the header needs; in focus
            // mode this can still be false.
            userShown = setUserView(position, holder);
        } else {
            // Hidden explicitly on every bind so a recycled holder never keeps a sender left over
            // from an earlier row.
            holder.mUserIv.setVisibility(View.GONE);
            holder.mUserNameTv.setVisibility(View.GONE);
        }
        setMessageHeaderView(userShown, forwarded, isQuoting(message), holder);
        setForwardView(message, holder, false);
    }

    private void setBaseInfo(BaseViewHolder holder, int position, CommMessage message) {
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        // Long presses on the card go to this adapter as listener, the same as on media layouts.
        holder.mCardView.setOnLongClickListener(this);
        setDoneMarks(message, holder);
        setQuotedView(holder, message.getQuotedMessageId());
        // Passes the current mark so this position can decide whether to show the unread divider.
        checkUnread(position, mUnreadSinceIndex, holder);
    }

    private static boolean isQuoting(CommMessage message) {
        // A null or empty quoted id both mean the message quotes nothing.
        return message.getQuotedMessageId() != null && message.getQuotedMessageId().length() > 0;
    }

    /**
     * The download status, NOT_DOWNLOADED where none is known.
     */
    private static MediaDownloadStatus getStatus(MediaMessage message) {
        // A message with no recorded status is treated as not on this device, so pictures and
        // files from others get the download button.
        return message.getDownloadStatus() != null ? message.getDownloadStatus() : MediaDownloadStatus.NOT_DOWNLOADED;
    }

    /**
     * Whether the message is this user's copy that the server has not sent back yet, whose file
     * is the one picked on this device.
     */
    private static boolean isLocalCopy(MediaMessage message) {
        // Once the server has delivered it, even this user's message is read from the storage path
        // like anyone else's.
        return MyUserManager.getInstance().isMyUserId(message.getUserId()) && message.getStatus() != MessageStatus.DELIVERED;
    }

    /**
     * Shows the download button; a tap downloads the message's media.
     */
    private void offerDownload(MediaViewHolder holder, MediaMessage message) {
        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
        // The id goes into the tag so the click handler reads it from the tapped view; a recycled
        // holder rebinding to another message gets the new id.
        holder.mDownloadView.setTag(message.getId());
        holder.mDownloadView.setClickable(true);
        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
    }

    /**
     * An image or video: the picture (the local file, the stored download, or for a video not yet
     * downloaded the server's preview), the progress while it moves and the download or play mark.
     */
    private void setPictureMedia(MediaViewHolder holder, ImageView imageView, View imageLayout, MediaMessage message) {
        boolean video = message.getType() == MessageType.VIDEO;
        // Reset first so only the branches that call offerDownload leave a tappable button;
        // otherwise a recycled row could keep a live download button.
        holder.mDownloadView.setClickable(false);
        switch (getStatus(message)) {
            case NOT_UPLOADED:
            case UPLOADING:
            case UPLOADED:
                // While uploading, the picture is the local source file; the progress is shown and
                // the button hidden.
                loadImage(imageView, message.getMediaSrc());
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                break;
            case TRANSMISSION_FAILED:
                if (isLocalCopy(message)) {
                    // Sending failed: the forward view offers to send it again
                    loadImage(imageView, message.getMediaSrc());
                    setDownloadVisibility(holder, View.GONE, View.GONE);
                } else {
                    // Someone else's failed transfer is shown as a placeholder with the download
                    // button, so the user can try again.
                    imageView.setImageResource(R.drawable.uplink_image_placeholder);
                    offerDownload(holder, message);
                }
                break;
            case NOT_DOWNLOADED:
                // A video not yet downloaded shows a preview from a URL built from its media
                // source and topic; an image shows only the placeholder until downloaded.
                if (video) {
                    loadImage(imageView, MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()));
                } else {
                    imageView.setImageResource(R.drawable.uplink_image_placeholder);
                }
                offerDownload(holder, message);
                break;
            case DOWNLOADING:
                if (video) {
                    loadImage(imageView, MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()));
                } else {
                    imageView.setImageResource(R.drawable.uplink_image_placeholder);
                }
                // During download the progress replaces the button, and the button stays
                // unclickable.
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                break;
            case DOWNLOADED:
                // The play mark shown for a video sits in the download view but stays unclickable,
                // since only offerDownload enables it.
                loadImage(imageView, MediaUtils.Storage.getMediaMessageStoragePath(message));
                if (video) {
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                    holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    setDownloadVisibility(holder, View.GONE, View.GONE);
                }
                break;
        }
        // Runs after the switch for every status, so layout size, long press and caption are set
        // whatever the transfer state.
        setImageLayout(imageLayout, message);
        imageLayout.setOnLongClickListener(this);
        setCaption(holder, message);
    }

    private static void loadImage(ImageView imageView, Object source) {
        // Any failure to load, such as a missing file or an unreachable URL, falls back to the
        // same placeholder used for undownloaded images.
        GlideApp.with(MyApplication.getContext())
                .load(source)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(R.drawable.uplink_image_placeholder)
                .into(imageView);
    }

    /**
     * A file: progress while it moves, the download button while it is not on this device.
     */
    private void setFileMedia(MediaViewHolder holder, MediaMessage message) {
        switch (getStatus(message)) {
            case NOT_UPLOADED:
            case UPLOADING:
            case UPLOADED:
            case DOWNLOADING:
                // A file has no picture to load, so these states only swap between the progress
                // and the download button.
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                break;
            case TRANSMISSION_FAILED:
            case NOT_DOWNLOADED:
                // This user's pending copy already has its file on the device, so nothing is
                // offered; for anyone else a failed or missing download gets the button.
                if (isLocalCopy(message)) {
                    setDownloadVisibility(holder, View.GONE, View.GONE);
                } else {
                    offerDownload(holder, message);
                }
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
        }
        setCaption(holder, message);
    }

    /**
     * A voice message: playable once its file is on this device; progress and download button
     * as for a file.
     */
    private void setAudioMedia(AudioViewHolder holder, MediaMessage message) {
        // A pending own copy plays the file picked on this device; every other message plays from
        // the storage path of downloads.
        String path = isLocalCopy(message) ? message.getMediaSrc() : MediaUtils.Storage.getMediaMessageStoragePath(message);
        // The file must also exist: a message marked DOWNLOADED whose stored file is gone gets a
        // disabled player.
        boolean playable = (isLocalCopy(message) || getStatus(message) == MediaDownloadStatus.DOWNLOADED)
                && MediaUtils.fileExists(path);
        if (playable) {
            // The message id passed with the path is the target's key for this row's playback.
            holder.mAudioView.setAudioTarget(path, message.getId());
        }
        holder.mAudioView.setEnabled(playable);
        // Progress, download button and caption are handled as for a file, after the player state
        // is set.
        setFileMedia(holder, message);
    }
}
