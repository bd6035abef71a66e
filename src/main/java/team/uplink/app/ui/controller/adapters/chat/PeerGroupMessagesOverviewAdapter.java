/*
 * Binds each message of one peer or group chat to a RecyclerView row, building on
 * MessagesAcrossAdapter with one bind method per message kind: text, image, video, file, audio and
 * admin, each split by whether the local user sent it. getItemViewType picks a numeric view type
 * from the message type, the sender and, for files, whether the source is an audio file, and the
 * matching bind method then fills the holder. Media rows first settle a download status with
 * setDownloadStatus, then switch on it to show a thumbnail, progress bar or download button, and
 * may start a download through MediaManager. The adapter also tracks one unread-marker position,
 * appends older pages to the end of mMessages and offers lookups by position, id and timestamp.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.TextHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.MediaUtils.Storage;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;

import static team.uplink.app.model.util.MediaUtils.fileExists;
import static team.uplink.app.model.util.MediaUtils.getChatMessageGetUrl;
import static team.uplink.app.model.util.MediaUtils.getChatMessageGlideUrl;

/**
 * Responsible for rendering the whole message history
 * of a certain peer/group chat.
 */
public class PeerGroupMessagesOverviewAdapter extends MessagesAcrossAdapter implements View.OnLongClickListener {

    /**
     * Index in mMessages of the last item reported to onSectionHeaderChanged. It starts at 0 and
     * is replaced only when a different index arrives, so repeated reports of the same item cost
     * nothing.
     */
    private int mLastVisibleItem;
    /**
     * Timestamp of the message at mLastVisibleItem, read from the list at the moment
     * mLastVisibleItem changes and stored together with it.
     */
    private long mSectionTimestamp;

    /**
     * Row position that carries the unread marker. While it is negative, which is the starting
     * state of -1, checkUnread hides the marker on every row it binds.
     */
    private int mUnreadCount = -1;

    /**
     * Passed unchanged as the third argument of setMessageTv: text rows of the local user get
     * VIEW_UP and text rows from others get VIEW_I.
     */
    private static final String VIEW_UP = " up";
    private static final String VIEW_I = " i";

    /**
     * Hands the message list and all click listeners to MessagesAcrossAdapter. This class keeps no
     * list of its own; every read, lookup and append below goes through the inherited mMessages.
     */
    public PeerGroupMessagesOverviewAdapter(List<CommMessage> messages,
                                            LongClickedOnMessageListener longClickListener, MessagesAcrossActivtiy.MediaClickListener mediaClickListener,
                                            View.OnClickListener rlQuoteOnClickListener, View.OnClickListener deletedQuoteOnClickListener) {
        super(messages, longClickListener, mediaClickListener, rlQuoteOnClickListener, deletedQuoteOnClickListener);
    }

    // endregion Constructor

    // region Set specific views

    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage textMessage) {

        // setGroupHeader runs first and its boolean is held until setMessageHeaderView near the
        // end, where it is combined with the forwarded-from result.
        boolean isGroupHeader = setGroupHeader(holder, position, textMessage);

        // The marker is shown only when this row's position equals mUnreadCount, so moving it
        // needs no per-message flag, just setUnreadCount and a rebind.
        checkUnread(position, mUnreadCount, holder);

        setMessageTv(holder, textMessage, VIEW_UP);
        setTime(holder.mTimeTv, textMessage.getTimestamp());
        // Text, file and audio rows of the local user get ic_done_all, while image and video self
        // rows use ic_done_all_white.
        holder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all);

        setCardView(holder.mCardView, textMessage);

        setRichLinkPreview(position, mMessages.get(position).getText(), holder);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        // Self rows always pass false as the second argument, while rows from others pass the
        // value returned by setUserView. The third argument is whatever setForwardedFrom returns
        // for this message's forwardedFrom value.
        setMessageHeaderView(isGroupHeader, false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setQuotedView(holder, textMessage.getQuotedMessageId());

    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, TextMessage textMessage) {
        // Same steps as setTextSelfView, plus setUserView, whose boolean result becomes the second
        // argument of setMessageHeaderView below instead of the constant false used for self rows.
        boolean isGroupHeader = setGroupHeader(holder, position, textMessage);

        checkUnread(position, mUnreadCount, holder);

        boolean displayImage = setUserView(position, holder);

        // Apart from setUserView, the only difference from the self text row in setting the
        // message text is this VIEW_I argument.
        setMessageTv(holder, textMessage, VIEW_I);
        setTime(holder.mTimeTv, textMessage.getTimestamp());

        setCardView(holder.mCardView, textMessage);

        setRichLinkPreview(position, mMessages.get(position).getText(), holder);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, displayImage, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setQuotedView(holder, textMessage.getQuotedMessageId());
    }

    @Override
    protected void setImageSelfView(ImageSelfViewHolder holder, int position, MediaMessage mediaMessage) {

        // Image rows sent by the local user: the steps around the switch match the text row, and
        // the switch decides between remote thumbnail, progress, local file and manual download
        // button.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        // This hides the unread marker that checkUnread may just have shown, so an image row of
        // the local user ends up without the marker even at position mUnreadCount.
        holder.mUnreadView.setVisibility(View.GONE);

        // Resolves a null status from the file on disk before the switch. Java throws
        // NullPointerException when switching on a null enum, so this call must come first. A
        // status that is already set is kept as it is.
        setDownloadStatus(mediaMessage);
        holder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all_white);

        // Each branch sets the thumbnail source, progress bar and download button together,
        // because RecyclerView reuses holders and one may still show another message's state. The
        // remote source comes from getChatMessageGlideUrl with the media source and topic; only
        // DOWNLOADED loads a local path.
        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                // Download automatically?
                if (PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_image_download_automatically),
                                true)) {

                    // Only start a new download when the automatic setting has permission to write to external storage
                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The status becomes DOWNLOADING before the download starts, so a rebind
                        // of this row, for example after scrolling, lands in the DOWNLOADING
                        // branch and does not call downloadChatMedia a second time.
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                        GlideApp
                                .with(MyApplication.getContext())
                                .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        // The bar is made determinate and visible and the button hidden, giving
                        // the same look the DOWNLOADING branch gives on later binds.
                        holder.mProgressBar.setIndeterminate(false);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);

                        // The download runs through the MediaManager singleton with media source,
                        // message id and topic. This method only starts it and does not wait;
                        // later binds show whatever getDownloadProgress holds at that time.
                        MediaManager
                                .getInstance()
                                .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                    } else {
                        // Without write permission the message is stored as TRANSMISSION_FAILED
                        // rather than NOT_DOWNLOADED, so later binds go straight to the manual
                        // download button and do not read the preference or permission again.
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        GlideApp
                                .with(MyApplication.getContext())
                                .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        // The message id is stored as the view tag and read back when clicked, so
                        // the listener takes the id from the view at click time instead of holding
                        // this message.
                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                    // otherwise just show the download button
                } else {
                    // Auto-download switched off: same visible state and stored status as the
                    // missing-permission case above, with the remote thumbnail and a clickable
                    // download button.
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                    GlideApp
                            .with(MyApplication.getContext())
                            .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);

                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setTag(mediaMessage.getId());
                    holder.mDownloadView.setClickable(true);

                    // Download manually
                    holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                }
                break;
            // A download already in progress: the remote thumbnail stays, the bar shows
            // getDownloadProgress as a determinate value and no new download is started.
            case DOWNLOADING:

                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setIndeterminate(false);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            // Once downloaded, the image comes from Storage.getMediaMessageStoragePath(message,
            // false), the same path setDownloadStatus checks, instead of the remote URL.
            case DOWNLOADED:
                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Don't show download button
                holder.mDownloadView.setVisibility(View.GONE);

                // Target downloaded picture from folder
                GlideApp
                        .with(MyApplication.getContext())
                        .load(Storage.getMediaMessageStoragePath(mediaMessage, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            // A download that failed or was not started automatically keeps the remote thumbnail
            // and offers the manual button; unlike the NOT_DOWNLOADED fallbacks above, this branch
            // also resets the icon to ic_file_download.
            case TRANSMISSION_FAILED:

                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            default:
                break;
        }

        // From here on the card, image layout, done marks, forward view, header, caption and quote
        // are set the same way whatever the download status was.
        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage mediaMessage) {
        // Follows setImageSelfView, but also binds the sender area through setUserView and the
        // sender's display name, and leaves the unread marker as checkUnread set it.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        boolean displayImage = setUserView(position, holder);

        holder.mUserNameTv.setText(mediaMessage.getDisplayName());
        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        // Must run before the switch below, since switching on a null status would throw; card and
        // image layout above do not depend on it.
        setDownloadStatus(mediaMessage);

        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                // Download automatically?
                if (PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_image_download_automatically),
                                true)) {

                    // Only start a new download when the automatic setting has permission to write to external storage
                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                        // Unlike the self image row, the bar here is given the message's current
                        // getDownloadProgress value right away, before the download is even
                        // started.
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                        holder.mDownloadView.setVisibility(View.GONE);

                        // dontAnimate turns off Glide's transition for remote thumbnails in rows
                        // from others; the local load in the DOWNLOADED branch keeps Glide's
                        // default.
                        GlideApp
                                .with(MyApplication.getContext())
                                .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        MediaManager
                                .getInstance()
                                .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                    } else {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        GlideApp
                                .with(MyApplication.getContext())
                                .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                    // otherwise just show the download button
                } else {
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                    GlideApp
                            .with(MyApplication.getContext())
                            .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);


                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setTag(mediaMessage.getId());
                    holder.mDownloadView.setClickable(true);

                    // Download manually
                    holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                }
                break;
            // Download in progress: bar with the stored progress, button hidden, remote thumbnail;
            // nothing new is started.
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);

                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            // Local file in place: both overlays hidden and the image loaded from the storage path
            // rather than the network.
            case DOWNLOADED:
                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Don't show download button
                holder.mDownloadView.setVisibility(View.GONE);

                // Target downloaded picture from folder
                GlideApp
                        .with(MyApplication.getContext())
                        .load(Storage.getMediaMessageStoragePath(mediaMessage, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            // Failed or declined download: remote thumbnail plus the clickable manual download
            // button carrying the message id as tag.
            case TRANSMISSION_FAILED:

                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            default:
                break;
        }

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, displayImage, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setVideoSelfView(VideoSelfViewHolder holder, int position, MediaMessage mediaMessage) {
        // Video rows of the local user share the frame of setImageSelfView, including the white
        // double-check icon, but their switch never starts a download on its own.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        setDownloadStatus(mediaMessage);

        holder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all_white);

        // Videos are only downloaded on request: NOT_DOWNLOADED and TRANSMISSION_FAILED share one
        // branch that offers the download button, with no preference or permission check.
        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setVisibility(View.VISIBLE);
                // The icon is reset to ic_file_download because the same view shows ic_play_arrow
                // once a video is downloaded, and the holder may come from such a row.
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setClickable(true);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setIndeterminate(false);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);
                // Besides being hidden, the button is made unclickable, so a listener left from an
                // earlier bind of this holder cannot fire while the download runs.
                holder.mDownloadView.setClickable(false);
                break;
            // A downloaded video reuses the download view as a play overlay, with ic_play_arrow
            // visible but not clickable, so taps do not reach a leftover setMediaDownloading
            // listener.
            case DOWNLOADED:
                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Show video play view overlay
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setClickable(false);

                // Target downloaded picture from folder
                GlideApp
                        .with(MyApplication.getContext())
                        .load(Storage.getMediaMessageStoragePath(mediaMessage, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            default:
                break;
        }

        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage mediaMessage) {
        // Video rows from others: same download states as setVideoSelfView, plus setUserView and
        // the sender's display name.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        boolean displayImage = setUserView(position, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        holder.mUserNameTv.setText(mediaMessage.getDisplayName());

        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        setDownloadStatus(mediaMessage);

        // Not downloaded or failed: remote thumbnail, ic_file_download instead of a possible play
        // icon, and a clickable button holding the message id.
        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);

                GlideApp
                        .with(MyApplication.getContext())
                        .load(getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            // Downloaded: the play overlay replaces the download button and the frame comes from
            // the local file.
            case DOWNLOADED:
                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Show video play view overlay
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setClickable(false);

                // Target downloaded picture from folder
                GlideApp
                        .with(MyApplication.getContext())
                        .load(Storage.getMediaMessageStoragePath(mediaMessage, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            default:
                break;
        }

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, displayImage, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage mediaMessage) {
        // File rows show a text built by TextHelper.getFileText from the media source, and a
        // preview set through setFileImage, which takes the plain URL from getChatMessageGetUrl
        // rather than the Glide URL used for images and videos.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        holder.mTextTv.setText(TextHelper.getFileText(mediaMessage.getMediaSrc()));

        setDownloadStatus(mediaMessage);

        holder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all);

        // Like videos, files download only on request; there is no preference or permission check
        // in this switch.
        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:

                setFileImage(holder.mImageView, getChatMessageGetUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()));

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            // In progress: remote preview, determinate bar with the stored progress, button
            // hidden.
            case DOWNLOADING:
                setFileImage(holder.mImageView, getChatMessageGetUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()));

                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setIndeterminate(false);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            // Downloaded: both overlays hidden and setFileImage is given the local storage path
            // instead of the remote URL.
            case DOWNLOADED:
                // Don't show download button
                holder.mDownloadView.setVisibility(View.GONE);

                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Target downloaded picture from folder
                setFileImage(holder.mImageView, Storage.getMediaMessageStoragePath(mediaMessage, false));
                break;
            default:
                break;
        }

        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage mediaMessage) {
        // File rows from others: same states as setFileSelfView, with setUserView for the sender
        // area and card and image layout set before the switch.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        boolean displayImage = setUserView(position, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        setCardView(holder.mCardView, mediaMessage);

        setImageLayout(holder.mImageLayout, mediaMessage);

        holder.mTextTv.setText(TextHelper.getFileText(mediaMessage.getMediaSrc()));

        setDownloadStatus(mediaMessage);

        // Neither branch here touches mDownloadIv, so the button keeps whatever icon the holder's
        // layout or an earlier bind left on it.
        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                setFileImage(holder.mImageView, getChatMessageGetUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()));

                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                setFileImage(holder.mImageView, getChatMessageGetUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()));

                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setProgress(mediaMessage.getDownloadProgress());
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            case DOWNLOADED:
                // Don't show progress bar
                holder.mProgressBar.setVisibility(View.GONE);

                // Hide download button
                holder.mDownloadView.setVisibility(View.GONE);

                // Target downloaded picture from folder
                setFileImage(holder.mImageView, Storage.getMediaMessageStoragePath(mediaMessage, false));
                break;

            default:
                break;
        }

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, displayImage, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setAudioSelfView(AudioViewHolder holder, final int position, MediaMessage mediaMessage) {
        // Audio rows enable the player view only when a downloaded file is present on disk; every
        // other branch calls setEnabled(false) on it.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        setDownloadStatus(mediaMessage);

        holder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all);

        switch (mediaMessage.getDownloadStatus()) {
            // Audio reads its own key, prefs_audio_download_automatically, separate from the image
            // key and also defaulting to true when unset.
            case NOT_DOWNLOADED:
                // Download automatically?
                if (PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_audio_download_automatically),
                                true)) {

                    // Only start a new download when the automatic setting has permission to write to external storage
                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                        // As in the DOWNLOADING branch, the progress bar is shown and the
                        // download button is hidden when an automatic download starts.
                        holder.mProgressBar.setVisibility(View.VISIBLE);

                        // The icon is set although the button is hidden, so it is already right if
                        // a later bind shows the button for this holder.
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setVisibility(View.GONE);

                        // Disable audio view
                        holder.mAudioView.setEnabled(false);

                        MediaManager
                                .getInstance()
                                .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                    } else {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Disable audio view
                        holder.mAudioView.setEnabled(false);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                    // otherwise just show the download button
                } else {
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setTag(mediaMessage.getId());
                    holder.mDownloadView.setClickable(true);

                    // Disable audio view
                    holder.mAudioView.setEnabled(false);

                    // Download manually
                    holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                }
                break;
            // In progress: bar shown, button hidden and the player disabled; unlike image rows no
            // progress value is pushed into the bar here.
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);

                // Disable audio view
                holder.mAudioView.setEnabled(false);
                break;
            // DOWNLOADED is checked again: the one-argument storage path must point to an existing
            // file. If not, the row goes through the same preference and permission rules as
            // NOT_DOWNLOADED.
            case DOWNLOADED:
                if (fileExists(Storage.getMediaMessageStoragePath(mediaMessage))) {
                    setDownloadVisibility(holder, View.GONE, View.GONE);

                    // The player gets the local path and the message id, and is enabled only after
                    // its target is set.
                    holder.mAudioView.setAudioTarget(Storage.getMediaMessageStoragePath(mediaMessage), mediaMessage.getId());

                    holder.mAudioView.setEnabled(true);

                    // File is not downloaded
                } else {
                    // Download automatically?
                    if (PreferenceManager
                            .getDefaultSharedPreferences(MyApplication.getContext())
                            .getBoolean(
                                    MyApplication.getContext().getString(R.string.prefs_audio_download_automatically),
                                    true)) {

                        // Only start a new download when the automatic setting has permission to write to external storage
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                            // The status moves from DOWNLOADED back to DOWNLOADING, so later binds
                            // show the progress state instead of checking the file again and
                            // starting another download.
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                            // setDownloadVisibility sets both overlays in one call; this pair is
                            // the reverse of the one used below when the download cannot start.
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE);

                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);

                            // Disable audio view
                            holder.mAudioView.setEnabled(false);

                            MediaManager
                                    .getInstance()
                                    .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                        } else {
                            // No permission: the status becomes TRANSMISSION_FAILED and the manual
                            // button is offered, as in the NOT_DOWNLOADED case.
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                            setDownloadVisibility(holder, View.GONE, View.VISIBLE);

                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                            holder.mDownloadView.setTag(mediaMessage.getId());
                            holder.mDownloadView.setClickable(true);

                            // Disable audio view
                            holder.mAudioView.setEnabled(false);

                            // Download manually
                            holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        }
                        // otherwise just show the download button
                    } else {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);

                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Disable audio view
                        holder.mAudioView.setEnabled(false);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                }

                break;
            // Failed earlier: manual button with ic_file_download and the message id as tag,
            // player disabled until a download finishes and a later bind finds the file.
            case TRANSMISSION_FAILED:
                holder.mProgressBar.setVisibility(View.GONE);

                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Disable audio view
                holder.mAudioView.setEnabled(false);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            default:
                break;
        }

        setCardView(holder.mCardView, mediaMessage);

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    @Override
    protected void setAudioOtherView(AudioViewHolder holder, final int position, MediaMessage mediaMessage) {
        // Same state machine as setAudioSelfView; the differences are setUserView, the card being
        // set before the switch, and that no branch here sets the download icon.
        boolean isGroupHeader = setGroupHeader(holder, position, mediaMessage);

        checkUnread(position, mUnreadCount, holder);

        boolean displayImage = setUserView(position, holder);

        setTime(holder.mTimeTv, mediaMessage.getTimestamp());

        setCardView(holder.mCardView, mediaMessage);

        setDownloadStatus(mediaMessage);

        switch (mediaMessage.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                // Download automatically?
                if (PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(
                                MyApplication.getContext().getString(R.string.prefs_audio_download_automatically),
                                true)) {

                    // Only start a new download when the automatic setting has permission to write to external storage
                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);

                        // Disable audio view when downloading
                        holder.mAudioView.setEnabled(false);

                        MediaManager
                                .getInstance()
                                .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                    } else {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Disable audio view when download did not start yet
                        holder.mAudioView.setEnabled(false);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                    // otherwise just show the download button
                } else {
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setTag(mediaMessage.getId());
                    holder.mDownloadView.setClickable(true);

                    // Disable audio view when download did not start yet
                    holder.mAudioView.setEnabled(false);

                    // Download manually
                    holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                }
                break;
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);

                // Disable audio view when downloading
                holder.mAudioView.setEnabled(false);
                break;
            case DOWNLOADED:
                // The file is checked on disk again with the one-argument storage path before the
                // player is given it.
                if (fileExists(Storage.getMediaMessageStoragePath(mediaMessage))) {
                    setDownloadVisibility(holder, View.GONE, View.GONE);

                    holder.mAudioView.setAudioTarget(Storage.getMediaMessageStoragePath(mediaMessage), mediaMessage.getId());

                    holder.mAudioView.setEnabled(true);

                    // File is not downloaded
                } else {
                    // Download automatically?
                    if (PreferenceManager
                            .getDefaultSharedPreferences(MyApplication.getContext())
                            .getBoolean(
                                    MyApplication.getContext().getString(R.string.prefs_audio_download_automatically),
                                    true)) {

                        // Only start a new download when the automatic setting has permission to write to external storage
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                            // Re-download of a missing file: status set to DOWNLOADING first so a
                            // rebind does not start a second download.
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);

                            setDownloadVisibility(holder, View.VISIBLE, View.GONE);

                            // Disable audio view when downloading
                            holder.mAudioView.setEnabled(false);

                            MediaManager
                                    .getInstance()
                                    .downloadChatMedia(mediaMessage.getMediaSrc(), mediaMessage.getId(), mediaMessage.getTopic(), false);
                        } else {
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                            setDownloadVisibility(holder, View.GONE, View.VISIBLE);

                            holder.mDownloadView.setTag(mediaMessage.getId());
                            holder.mDownloadView.setClickable(true);

                            // Disable audio view when download did not start yet
                            holder.mAudioView.setEnabled(false);

                            // Download manually
                            holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        }
                        // otherwise just show the download button
                    } else {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);

                        holder.mDownloadView.setTag(mediaMessage.getId());
                        holder.mDownloadView.setClickable(true);

                        // Disable audio view when download did not start yet
                        holder.mAudioView.setEnabled(false);

                        // Download manually
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                    }
                }
                break;
            // Failed earlier: button visible and clickable with the message id as tag, player
            // disabled.
            case TRANSMISSION_FAILED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(mediaMessage.getId());
                holder.mDownloadView.setClickable(true);

                // Disable audio view when download did not start yet
                holder.mAudioView.setEnabled(false);

                // Download manually
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;

            default:
                break;
        }

        setDoneMarks(mMessages.get(position), holder);

        setForwardView(mMessages.get(position), holder);

        setMessageHeaderView(isGroupHeader, displayImage, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);

        setCaption(holder, mediaMessage);

        setQuotedView(holder, mediaMessage.getQuotedMessageId());
    }

    /**
     * Admin rows get only the group header, the unread marker and their text; the boolean from
     * setGroupHeader is dropped because there is no message header to set.
     */
    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position, AdminCommMessage adminTextMessage) {
        // Group header
        setGroupHeader(holder, position, adminTextMessage);

        checkUnread(position, mUnreadCount, holder);

        holder.mMessageTv.setText(adminTextMessage.getText());
    }

    // endregion Set specific views

    // region Data handling

    @Override
    public int getItemViewType(int position) {
        // Check for footer view type
        if (position == mMessages.size()) {
            // 42 is the code for the position one past the last message.
            return 42;
        }

        // Other positions map to a fixed code per message type and sender, split by
        // MyUserManager.isMyUserId on the message's user id: a self text message gives 0, an image
        // from someone else gives 3.
        if (mMessages.get(position) != null) {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    // text self
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 0;
                        // text other
                    } else {
                        return 10;
                    }
                case IMAGE:
                    // image self
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 2;
                        // image other
                    } else {
                        return 3;
                    }
                case VIDEO:
                    // video self
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 4;
                        // video other
                    } else {
                        return 5;
                    }
                // FILE messages are cast to MediaMessage and split by MediaUtils.isAudioFile on
                // their media source, so an audio file from the local user gives 8 and a non-audio
                // file from someone else gives 7.
                case FILE:
                    // file self
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        // audio message
                        if (MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc())) {
                            return 8;
                            // other file
                        } else {
                            return 6;
                        }
                        // file other
                    } else {
                        // audio message
                        if (MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc())) {
                            return 9;
                            // other file
                        } else {
                            return 7;
                        }
                    }
                // Admin messages share code 43 with null entries, which skip the switch and reach
                // the return at the end.
                case ADMIN:
                    // admin text
                    return 43;
                // Any other type falls back to 0, the same code as a self text message.
                default:
                    return 0;
            }
        }
        return 43;
    }

    @Override
    public int getItemCount() {
            return mMessages.size();
    }

    /**
     * Reads a message without throwing past the end: returns null when the list is empty or the
     * position is at or beyond its size, so position 5 with 5 messages gives null.
     */
    public CommMessage getItemAt(int position) {
        if (mMessages.size() != 0
                && mMessages.size() > position) {
            return mMessages.get(position);
        }
        return null;
    }

    /**
     * Plain read with no bounds check; an index outside the list throws IndexOutOfBoundsException
     * from List.get instead of returning null as getItemAt does.
     */
    public CommMessage getMessage(int position) {
        return mMessages.get(position);
    }

    /**
     * Linear scan from index 0 that returns the first message whose id equals the argument, or
     * null when none matches; each call costs time in proportion to the loaded history.
     */
    public CommMessage getMessageWithId(String id) {

        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(id)) {
                return mMessages.get(i);
            }
        }
        return null;
    }

    /**
     * The adapter treats index 0 as the newest entry, since addOlderMessages appends older pages
     * at the end. An empty list gives -1.
     */
    public long getNewestTimestamp() {
        if (mMessages.size() > 0) {
            return mMessages.get(0).getTimestamp();
        }

        return -1;
    }

    /**
     * Returns the last entry's timestamp minus one, so a last timestamp of 1000 gives 999, just
     * below the oldest loaded message. With no messages a fixed large constant is returned
     * instead.
     */
    public long getOldestTimestamp() {
        if (mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
        }

        return 4102358400000000L;
    }

    /**
     * Notifies the old unread position before overwriting the field. The rebind that follows runs
     * after the assignment, so the row that used to carry the unread marker is bound again with
     * the new count and hides its marker. The new position is notified too, so its row shows the
     * marker.
     */
    public void setUnreadCount(int count) {
        notifyItemChanged(mUnreadCount);

        mUnreadCount = count;
        notifyItemChanged(mUnreadCount);
    }

    /**
     * Appends a page at the end of mMessages and returns how many were added, 0 for null or empty
     * input. The start index is taken before addAll: with 20 loaded and 10 added, the range from
     * 20 with count 10 is reported.
     */
    public int addOlderMessages(List<CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            int itemCount = mMessages.size();
            mMessages.addAll(mMessages.size(), messages);

            // A no-argument Handler posts to the calling thread's Looper, so the insert notice
            // runs after this call returns, while the list already holds the new messages.
            new Handler().post(() -> notifyItemRangeInserted(itemCount, messages.size()));

            return messages.size();
        }

        return 0;

    }

    /**
     * Sets a status only when none is stored yet: DOWNLOADED if a file exists at the two-argument
     * storage path, otherwise NOT_DOWNLOADED. A status that is already set, including DOWNLOADING,
     * is left unchanged.
     */
    private void setDownloadStatus(MediaMessage message) {
        if (message.getDownloadStatus() == null) {
            if (fileExists(Storage.getMediaMessageStoragePath(message, false))) {
                message.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
            } else {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
        }
    }

    /**
     * Holders without an unread view are skipped. With an unreadCount of 3 the marker shows on row
     * 3 and is hidden on row 4; a negative count hides it on every row.
     */
    void checkUnread(int position, int unreadCount, BaseViewHolder holder) {
        if (holder.mUnreadView != null) {
            if (unreadCount >= 0) {
                if (position == unreadCount) {
                    holder.mUnreadView.setVisibility(View.VISIBLE);
                } else {
                    holder.mUnreadView.setVisibility(View.GONE);
                }
            } else {
                holder.mUnreadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the cached index and its timestamp only when lastItem differs from the stored
     * index. lastItem must be a valid index into mMessages, or the get throws.
     */
    public void onSectionHeaderChanged(int lastItem, int newPosition) {
        if (mLastVisibleItem != lastItem) {
            mLastVisibleItem = lastItem;
            mSectionTimestamp = mMessages.get(mLastVisibleItem).getTimestamp();
        }
    }

    // endregion Data handling

}
