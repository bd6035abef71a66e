/*
 * Binds a flat, newest-first list of chat messages that can come from different topics into a
 * RecyclerView. It picks one of several layouts for each message from the message type, from
 * whether the sender is the current user and, for files, from whether the source is audio. Each
 * row decides what to show by comparing itself with the row at position+1: a topic title when the
 * topic changes, a date section when the day changes, and an avatar with a name when the sender
 * changes. Media rows read and write the download status kept on the message objects in the shared
 * list, start downloads through MediaManager, and reread messages from DbChatsManager when a retry
 * button is tapped, then call notifyItemChanged. Long clicks, media clicks, forward taps and quote
 * taps find their message through ids stored as view tags, and link preview metadata is fetched in
 * the background and cached by URL before the row is redrawn.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;
import com.vanniktech.emoji.EmojiInformation;
import com.vanniktech.emoji.EmojiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.TextHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;
import team.uplink.app.ui.objects.PkMovementMethod;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView;
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData;
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener;
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview;

/**
 * Registers itself as the single long-click listener for every message card and media layout.
 * onLongClick needs no per-row state, because setCardView and setImageLayout store the message id
 * and the sender id on the view as tags.
 */
public class MessagesAcrossAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {

    /**
     * View type ids. Each value selects one layout in onCreateViewHolder and one binder in
     * onBindViewHolder, so a new type needs a case in both and in getItemViewType. The values only
     * have to be distinct from one another.
     */
    private static final int MESSAGES_VIEW_TYPE_SELF_TEXT = 0;
    private static final int MESSAGES_VIEW_TYPE_SELF_IMAGE = 2;
    private static final int MESSAGES_VIEW_TYPE_OTHER_IMAGE = 3;
    private static final int MESSAGES_VIEW_TYPE_SELF_VIDEO = 4;
    private static final int MESSAGES_VIEW_TYPE_OTHER_VIDEO = 5;
    private static final int MESSAGES_VIEW_TYPE_SELF_FILE = 6;
    private static final int MESSAGES_VIEW_TYPE_OTHER_FILE = 7;
    private static final int MESSAGES_VIEW_TYPE_SELF_AUDIO = 8;
    private static final int MESSAGES_VIEW_TYPE_OTHER_AUDIO = 9;
    /**
     * Incoming text rows use one layout whose avatar and name are shown or hidden per row. There
     * are no separate types for rows with and without a header.
     */
    private static final int MESSAGES_VIEW_TYPE_OTHER_TEXT_WITH_HEADER = 10;
    /**
     * Separator rows get HeaderViewHolder. Admin rows, and any null slot in the list, get
     * TextAdminViewHolder.
     */
    private static final int MESSAGES_VIEW_TYPE_SEPARATOR = 42;
    private static final int MESSAGES_VIEW_TYPE_ADMIN = 43;

    /**
     * The same list object the caller passed in, not a copy. The add, remove, update and clear
     * methods change it in place, so the caller's reference sees every change. Index 0 holds the
     * newest message, because newer messages are inserted at the front.
     */
    protected final List<CommMessage> mMessages;
    protected final LongClickedOnMessageListener mLongClickedOnMessageListener;
    private final HashMap<String, Integer> mProgressMap;
    /**
     * Link preview metadata keyed by URL, filled by the RichPreview callback in
     * setRichLinkPreview. Nothing in this class removes entries. Once a fetch for a URL succeeds,
     * later binds of any row with that URL reuse the entry instead of fetching again.
     */
    private final HashMap<String, MetaData> mRichLinkMeta;
    /**
     * Both listeners are shared by all rows. The forward listener gets a view tagged with the
     * message id under tag_msg_id, and the quote listener gets a card whose plain tag is the
     * quoted message id.
     */
    private final View.OnClickListener mOnForwardClickListener;
    private final View.OnClickListener mOnQuoteClickListener;
    private LatestMessageVisibleListener mLatestMessageVisibleListener;
    /**
     * Called from the click handler in setImageLayout with the list message whose id matches the
     * tapped layout.
     */
    protected MessagesAcrossActivtiy.MediaClickListener mOnMediaClickListener;


    /**
     * Only stores references, and both caches start empty. The listeners can be shared across all
     * rows because they identify the message through view tags.
     */
    public MessagesAcrossAdapter(List<CommMessage> messages,
                               LongClickedOnMessageListener longClickedOnMessageListener, MessagesAcrossActivtiy.MediaClickListener mediaClickListener, View.OnClickListener onForwardClickListener, View.OnClickListener onQuoteClickListener) {
        mMessages = messages;
        mOnForwardClickListener = onForwardClickListener;
        mOnMediaClickListener = mediaClickListener;
        mLongClickedOnMessageListener = longClickedOnMessageListener;
        mOnQuoteClickListener = onQuoteClickListener;
        mProgressMap = new HashMap<>();
        mRichLinkMeta = new HashMap<>();
    }

    /**
     * Returns the live backing list. Changing it directly bypasses the notify calls, so the
     * RecyclerView is not told about such changes by this adapter.
     */
    public List<CommMessage> getMessages() {
        return mMessages;
    }

    /**
     * Inflates the layout for a view type and wraps it in the matching holder. Outgoing and
     * incoming audio share AudioViewHolder but use right and left layouts. Any id not listed falls
     * back to the outgoing text layout, matching the final fallback in getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case MESSAGES_VIEW_TYPE_SELF_TEXT:
                return new TextSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_message_right, parent, false));
            case MESSAGES_VIEW_TYPE_OTHER_TEXT_WITH_HEADER:
                return new TextOtherWithHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_message_left_with_header, parent, false));
            case MESSAGES_VIEW_TYPE_SELF_IMAGE:
                return new ImageSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_image_right, parent, false));
            case MESSAGES_VIEW_TYPE_OTHER_IMAGE:
                return new ImageOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_image_left, parent, false));
            case MESSAGES_VIEW_TYPE_SELF_VIDEO:
                return new VideoSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_video_right, parent, false));
            case MESSAGES_VIEW_TYPE_OTHER_VIDEO:
                return new VideoOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_video_left, parent, false));
            case MESSAGES_VIEW_TYPE_SELF_FILE:
                return new FileSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_file_right, parent, false));
            case MESSAGES_VIEW_TYPE_OTHER_FILE:
                return new FileOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_file_left, parent, false));
            case MESSAGES_VIEW_TYPE_SELF_AUDIO:
                return new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_audio_right, parent, false));
            case MESSAGES_VIEW_TYPE_OTHER_AUDIO:
                return new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_audio_left, parent, false));
            case MESSAGES_VIEW_TYPE_SEPARATOR:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_header, parent, false));
            case MESSAGES_VIEW_TYPE_ADMIN:
                return new TextAdminViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_admin, parent, false));
        }
        return new TextSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_messages_message_right, parent, false));
    }

    /**
     * Partial rebind. Any non-empty payload is treated as a progress update. For media rows only
     * the progress bar is set from the message's download progress, so the Glide loads, download
     * triggers and visibility changes in the full binders do not run again. The payload objects
     * themselves are not inspected, and text, admin and null rows ignore the update. An empty
     * payload list leads to a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            if(mMessages.get(position) != null) {
                switch (getItemViewType(position)){
                    case MESSAGES_VIEW_TYPE_SELF_FILE:
                    case MESSAGES_VIEW_TYPE_OTHER_FILE:
                    case MESSAGES_VIEW_TYPE_SELF_IMAGE:
                    case MESSAGES_VIEW_TYPE_OTHER_IMAGE:
                    case MESSAGES_VIEW_TYPE_SELF_VIDEO:
                    case MESSAGES_VIEW_TYPE_OTHER_VIDEO:
                    case MESSAGES_VIEW_TYPE_SELF_AUDIO:
                    case MESSAGES_VIEW_TYPE_OTHER_AUDIO:
                        ((MediaViewHolder)holder).mProgressBar.setProgress(mMessages.get(position).getDownloadProgress());
                        break;
                }
            }
        }
    }

    /**
     * Full bind: dispatches to the binder for the row's view type, then sets the date section for
     * every row. A null slot skips the type binder (getItemViewType gives it the admin layout),
     * and setSectionView hides its section.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (mMessages.get(position) != null) {
            switch (getItemViewType(position)) {
                case MESSAGES_VIEW_TYPE_SELF_TEXT:
                    setTextSelfView((TextSelfViewHolder) holder, position, (TextMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_OTHER_TEXT_WITH_HEADER:
                    setTextOtherWithHeaderView((TextOtherWithHeaderViewHolder) holder, position, (TextMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_SELF_IMAGE:
                    setImageSelfView((ImageSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_OTHER_IMAGE:
                    setImageOtherView((ImageOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_SELF_VIDEO:
                    setVideoSelfView((VideoSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_OTHER_VIDEO:
                    setVideoOtherView((VideoOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_SELF_FILE:
                    setFileSelfView((FileSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_OTHER_FILE:
                    setFileOtherView((FileOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_SELF_AUDIO:
                    setAudioSelfView((AudioViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_OTHER_AUDIO:
                    setAudioOtherView((AudioViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case MESSAGES_VIEW_TYPE_ADMIN:
                    setTextAdminView((TextAdminViewHolder) holder, position, (AdminCommMessage) mMessages.get(position));
                    break;
            }
        }
        // Runs for every holder, null slots included. The cast is valid because every holder class
        // extends BaseViewHolder.
        setSectionView((BaseViewHolder) holder, position);

        // Position 0 is the newest message, so binding it signals that the newest message has come
        // on screen.
        if (position == 0) {
            if(mLatestMessageVisibleListener != null) {
                mLatestMessageVisibleListener.onLatestMessageVisible();
            }
        }
    }

    /**
     * Outgoing text row. The steps run in a fixed order: the emoji size is set before the text,
     * the text is set before the hidden tail is appended, and clickability is switched off after
     * the movement method is set.
     */
    protected void setTextSelfView(final TextSelfViewHolder holder, final int position, final TextMessage message) {
        setGroupHeader(holder, position, message);
        // The size depends only on the emoji content of the text. See checkEmojis for the three
        // cases.
        checkEmojis(EmojiUtils.emojiInformation(message.getText()), holder);
        // htmlEncode escapes characters such as < and & first, so fromHtml shows the user's text
        // literally instead of reading it as markup.
        holder.mMessageTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText())));
        // Appends a prefix plus the formatted time in a fully transparent color. The text then
        // reserves room at its end equal to that string while the string stays invisible; the
        // readable time is shown separately by setTime.
        Spannable spannableString = new SpannableString(" up" + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMessageTv.append(spannableString);
        // TextView.setMovementMethod turns clickable and long-clickable back on, so both are
        // switched off afterwards. Swapping the order would let the text view consume taps and
        // long presses instead of leaving them to the card.
        holder.mMessageTv.setMovementMethod(new PkMovementMethod());
        holder.mMessageTv.setClickable(false);
        holder.mMessageTv.setLongClickable(false);
        // Time, delivery indicator and long-click tags follow the text. setCardView is what lets
        // onLongClick identify this message.
        setTime(holder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        setCardView(holder.mCardView, message);
        // Reads the text again from the list entry, which is the same message object passed in as
        // message.
        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
        setDoneMarks(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Incoming text row. Avatar and name appear only on the last row, or on a row whose neighbour
     * at position+1 has a different sender. Example: senders A, A, B at positions 0, 1, 2 leave
     * them hidden at 0 and shown at 1 and at 2.
     */
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, final int position, final TextMessage message) {
        setGroupHeader(holder, position, message);
        checkEmojis(EmojiUtils.emojiInformation(message.getText()), holder);
        holder.mMessageTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText())));
        if (position < (mMessages.size() - 1) && mMessages.get(position).getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserIv.setVisibility(View.GONE);
            holder.mUserNameTv.setVisibility(View.GONE);
        } else {
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            // The signature combines the user id and the profile image timestamp. A changed
            // timestamp yields a new cache key and forces a fresh fetch, while an unchanged one
            // reuses the memory or disk copy. The placeholder shows during loading and also on
            // error.
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
            holder.mUserNameTv.setText(message.getDisplayName());
        }
        // The same transparent tail as in setTextSelfView, with a different prefix string.
        Spannable spannableString = new SpannableString("i" + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMessageTv.append(spannableString);
        holder.mMessageTv.setMovementMethod(new PkMovementMethod());
        holder.mMessageTv.setClickable(false);
        holder.mMessageTv.setLongClickable(false);
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
        setDoneMarks(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Outgoing image row. The outer switch follows the message status: PENDING and SIGNED load the
     * image from the message's media source and reflect the upload state, SEALED keeps a spinner,
     * and DELIVERED follows the download state. A status with no case leaves the image and overlay
     * as the recycled holder had them.
     */
    protected void setImageSelfView(final ImageSelfViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        setTime(holder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                // While the message is pending, the download status carries the upload state.
                // NOT_UPLOADED, UPLOADING and UPLOADED all keep the spinner visible.
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.GONE);
                        break;
                    case UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.VISIBLE);
                        // The id goes into the tag and the click handler reads it back, so the
                        // retry acts on whatever message id the view carries at click time.
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        // Retries a failed upload. setMediaUploading only acts if the stored
                        // message is still TRANSMISSION_FAILED.
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                }
                break;
            // A sealed outgoing image is still loaded from the media source, with the spinner
            // shown and the download overlay hidden.
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            // For a delivered own image, the remote copy may still need to be downloaded to local
            // storage. This is handled the same way as for an incoming image.
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                        // Auto-download needs both the image preference (true when unset) and
                        // storage write permission. If either is missing, the row shows the manual
                        // download button instead.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // The status is set on the in-memory message before the download
                            // starts. A later rebind then lands in the DOWNLOADING case and does
                            // not start a second download.
                            message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.mDownloadView.setVisibility(View.GONE);
                            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                        } else {
                            // Marking the in-memory message as failed makes later binds show the
                            // download button directly. setMediaDownloading accepts this status as
                            // well as NOT_DOWNLOADED.
                            message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.mDownloadView.setVisibility(View.VISIBLE);
                            holder.mDownloadView.setTag(message.getId());
                            holder.mDownloadView.setClickable(true);
                            holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        }
                        break;
                    // A download is already running, so only the network image and the spinner are
                    // shown and no new download starts.
                    case DOWNLOADING:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    // Once downloaded, the image comes from the local storage path instead of the
                    // network URL.
                    case DOWNLOADED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                    // After a failed or declined download, the network image is loaded as before
                    // and the button offers a retry through setMediaDownloading.
                    case TRANSMISSION_FAILED:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                }
                break;
        }

        // Common tail for all media rows: long-click tags, click-to-open, done marks, forward
        // button, forwarded label, caption and quote.
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Incoming image row. Unlike the outgoing binder, it does not branch on message status; only
     * the download state decides what is shown. The header block is visible exactly when avatar
     * and name are.
     */
    protected void setImageOtherView(final ImageOtherViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        boolean userViewTaken = false;
        if (position < (mMessages.size() - 1) && message.getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserNameTv.setVisibility(View.GONE);
            holder.mUserIv.setVisibility(View.GONE);
        } else {
            userViewTaken = true;
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setText(message.getDisplayName());
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
        }
        // userViewTaken mirrors the branch above. For follow-up rows from the same sender, the
        // header container is therefore hidden along with avatar and name.
        if (userViewTaken) {
            holder.mMessageHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.mMessageHeaderView.setVisibility(View.GONE);
        }
        holder.mUserNameTv.setText(message.getDisplayName());
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        // Same download-state handling as the delivered case of setImageSelfView, with dontAnimate
        // on the network loads.
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setVisibility(View.GONE);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                } else {
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                }
                break;
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case TRANSMISSION_FAILED:
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
        }
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Outgoing video row. The overlay icon changes with state: a play arrow once uploaded, sealed
     * or downloaded; an upload arrow on a failed upload; a download arrow when the file is not
     * local. Opening the video is left to the image layout's click handler set in setImageLayout.
     */
    protected void setVideoSelfView(final VideoSelfViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        setTime(holder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        // The play arrow is only an indicator, so its view is made non-clickable.
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                }
                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setClickable(false);
                break;
            case DELIVERED:

                // Videos never download automatically. NOT_DOWNLOADED is handled like a failed
                // transfer and offers the manual download button.
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                    case TRANSMISSION_FAILED:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case DOWNLOADED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setClickable(false);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                }
                break;
        }
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Incoming video row. The header follows the rules of setImageOtherView, and the download
     * handling is manual-only as in the delivered case of setVideoSelfView.
     */
    protected void setVideoOtherView(final VideoOtherViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        boolean userViewTaken = false;
        if (position < (mMessages.size() - 1) && message.getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserNameTv.setVisibility(View.GONE);
            holder.mUserIv.setVisibility(View.GONE);
        } else {
            userViewTaken = true;
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setText(message.getDisplayName());
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
        }
        if (userViewTaken) {
            holder.mMessageHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.mMessageHeaderView.setVisibility(View.GONE);
        }
        holder.mUserNameTv.setText(message.getDisplayName());
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        // NOT_DOWNLOADED and TRANSMISSION_FAILED share one branch: both offer the download button
        // with the download icon.
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setClickable(false);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
        }
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Outgoing file row. The label shows the raw media source string and the icon is picked from
     * the file type. Status and download handling follow setImageSelfView, except that files never
     * download automatically.
     */
    protected void setFileSelfView(final FileSelfViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        setTime(holder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        holder.mTextTv.setText(message.getMediaSrc());
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                // setFileImage uses the string only to choose an icon by file type, not to load
                // any content.
                setFileImage(holder.mImageView, message.getMediaSrc());
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                }
                break;
            case SEALED:
                setFileImage(holder.mImageView, message.getMediaSrc());
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                    case TRANSMISSION_FAILED:
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case DOWNLOADED:
                        holder.mDownloadView.setVisibility(View.GONE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                        break;
                }
                break;
        }
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Incoming file row. The label comes from TextHelper.getFileText rather than the raw source,
     * and downloads start only from the manual button.
     */
    protected void setFileOtherView(final FileOtherViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        boolean userViewTaken = false;
        if (position < (mMessages.size() - 1) && message.getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserNameTv.setVisibility(View.GONE);
            holder.mUserIv.setVisibility(View.GONE);
        } else {
            userViewTaken = true;
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setText(message.getDisplayName());
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
        }
        if (userViewTaken) {
            holder.mMessageHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.mMessageHeaderView.setVisibility(View.GONE);
        }
        holder.mUserNameTv.setText(message.getDisplayName());
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mTextTv.setText(TextHelper.getFileText(message.getMediaSrc()));
        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                break;
            case DOWNLOADED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.GONE);
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                break;
        }

        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Outgoing audio row. The player stays hidden until the file is downloaded. Before that, a
     * progress bar or a download or upload button is shown, with the text and image placeholder
     * views toggled alongside. Auto-download uses a separate audio preference, which also defaults
     * to true.
     */
    protected void setAudioSelfView(final AudioViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        setTime(holder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                holder.mAudioView.setVisibility(View.GONE);
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadIv.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case UPLOADED:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        holder.mImageIv.setVisibility(View.VISIBLE);
                        break;
                }
                break;
            case SEALED:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                holder.mAudioView.setVisibility(View.GONE);
                holder.mTextTv.setVisibility(View.GONE);
                holder.mImageIv.setVisibility(View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                        // The same two conditions as for images, but with the audio preference
                        // key.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                            holder.mDownloadView.setVisibility(View.GONE);
                            // The player is disabled while no local file exists. It is enabled
                            // again in the DOWNLOADED case, once setAudioTarget has a path.
                            holder.mAudioView.setEnabled(false);
                            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                        } else {
                            message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                            holder.mDownloadView.setVisibility(View.VISIBLE);
                            holder.mDownloadView.setTag(message.getId());
                            holder.mDownloadView.setClickable(true);
                            holder.mAudioView.setEnabled(false);
                            holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        }
                        break;
                    // While a download is in progress, the player is hidden and the spinner shown;
                    // no new download starts.
                    case DOWNLOADING:
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setVisibility(View.GONE);
                        holder.mAudioView.setVisibility(View.GONE);
                        break;
                    case DOWNLOADED:
                        holder.mDownloadView.setVisibility(View.GONE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        // Points the player at the local file, keyed with the message id, before
                        // the player is shown and enabled.
                        holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(message), message.getId());
                        holder.mAudioView.setVisibility(View.VISIBLE);
                        holder.mAudioView.setEnabled(true);
                        holder.mTextTv.setVisibility(View.GONE);
                        holder.mImageIv.setVisibility(View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setVisibility(View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mAudioView.setVisibility(View.GONE);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        holder.mTextTv.setVisibility(View.VISIBLE);
                        holder.mImageIv.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
        setCardView(holder.mCardView, message);
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Incoming audio row. The header follows the rules of the other incoming rows, and the
     * download handling matches the delivered case of setAudioSelfView.
     */
    protected void setAudioOtherView(final AudioViewHolder holder, final int position, final MediaMessage message) {
        setGroupHeader(holder, position, message);
        boolean userViewTaken = false;
        if (position < (mMessages.size() - 1) && message.getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserNameTv.setVisibility(View.GONE);
            holder.mUserIv.setVisibility(View.GONE);
        } else {
            userViewTaken = true;
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setText(message.getDisplayName());
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
        }
        if (userViewTaken) {
            holder.mMessageHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.mMessageHeaderView.setVisibility(View.GONE);
        }
        holder.mUserNameTv.setText(message.getDisplayName());
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);

        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_audio_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mDownloadView.setVisibility(View.GONE);
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                    holder.mAudioView.setEnabled(false);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), false);
                } else {
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mAudioView.setEnabled(false);
                    holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                }
                break;
            case DOWNLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                holder.mAudioView.setVisibility(View.GONE);
                holder.mTextTv.setVisibility(View.VISIBLE);
                holder.mImageIv.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.GONE);
                holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(message), message.getId());
                holder.mAudioView.setVisibility(View.VISIBLE);
                holder.mAudioView.setEnabled(true);
                holder.mTextTv.setVisibility(View.GONE);
                holder.mImageIv.setVisibility(View.GONE);
                break;
            case TRANSMISSION_FAILED:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mAudioView.setVisibility(View.GONE);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                holder.mTextTv.setVisibility(View.VISIBLE);
                holder.mImageIv.setVisibility(View.VISIBLE);
                break;
        }
        setDoneMarks(mMessages.get(position), holder);
        setForwardView(mMessages.get(position), holder);
        setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder);
        setCaption(holder, message);
        setQuotedView(holder, message.getQuotedMessageId());
    }

    /**
     * Admin rows show only the group title and the raw text. Unlike user text, it is not
     * HTML-encoded or emoji-sized.
     */
    protected void setTextAdminView(final TextAdminViewHolder holder, final int position, final AdminCommMessage message) {
        setGroupHeader(holder, position, message);
        holder.mMessageTv.setText(message.getText());
    }

    /**
     * Shows the topic title above a row only when the row is last or the row at position+1 has a
     * different topic, and returns whether it did. Example: topics X, X, Y at positions 0, 1, 2
     * give hidden, X, Y. The title is looked up by the topic's group type. An unknown type or a
     * missing database record leaves the title empty, but the title view still becomes visible.
     */
    protected boolean setGroupHeader(BaseViewHolder holder, int position, CommMessage message) {
        if ((position < mMessages.size() - 1) && (message.getTopic().equals(mMessages.get(position + 1).getTopic()))) {
            holder.mGroupTitle.setVisibility(View.GONE);
            return false;
        } else {
            String title = "";
            GroupType type = GroupsHelper.getGroupType(message.getTopic());
            if(type != null) {
                switch (type) {

                    case TAG:
                    case USER:
                    case PEER:
                        // Tag, user and peer topics first look for a group. If none exists, the
                        // topic is treated as a peer group detail topic, and the title is built
                        // from the peer group and its owner's user record.
                        Group group = DbManager.getInstance().getGroup(message.getTopic());
                        if(group == null) {
                            PeerGroup peerGroup = DbManager.getInstance().getPeerGroupFromDetailTopic(message.getTopic());
                            if(peerGroup != null) {
                                title = GroupsHelper.getGroupTitle(peerGroup, DbManager.getInstance().getUser(DbManager.getInstance().getPeerGroupOwner(message.getTopic())));
                            }
                        } else {
                            title = GroupsHelper.getGroupTitle(group);
                        }
                        break;
                    // Opinion and news topics use the title of the matching record.
                    case OPINION:
                        BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(message.getTopic());
                        if(opinion != null) {
                            title = opinion.getTitle();
                        }
                        break;
                    case NEWS:
                        News news = DbManager.getInstance().getNewsWithTopic(message.getTopic());
                        if(news != null) {
                            title = news.getTitle();
                        }
                        break;
                }
            }
            holder.mGroupTitle.setVisibility(View.VISIBLE);
            holder.mGroupTitle.setText(title);
            return true;
        }
    }

    /**
     * Maps a row to a view type from the message type and from whether its sender is the current
     * user. FILE messages are split into audio and plain files by their media source. ADMIN
     * messages and null slots use the admin layout whatever the sender, and any other type falls
     * back to outgoing text.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == mMessages.size()) {
            return MESSAGES_VIEW_TYPE_SEPARATOR;
        }
        if (mMessages.get(position) != null) {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    // Outgoing versus incoming is decided by comparing the sender id with the
                    // current user through MyUserManager.
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return MESSAGES_VIEW_TYPE_SELF_TEXT;
                    } else {
                        return MESSAGES_VIEW_TYPE_OTHER_TEXT_WITH_HEADER;
                    }
                case IMAGE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return MESSAGES_VIEW_TYPE_SELF_IMAGE;
                    } else {
                        return MESSAGES_VIEW_TYPE_OTHER_IMAGE;
                    }
                case VIDEO:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return MESSAGES_VIEW_TYPE_SELF_VIDEO;
                    } else {
                        return MESSAGES_VIEW_TYPE_OTHER_VIDEO;
                    }
                case FILE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        // The cast assumes every FILE message in the list is a MediaMessage.
                        // isAudioFile decides from its media source.
                        if (MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc())) {
                            return MESSAGES_VIEW_TYPE_SELF_AUDIO;
                        } else {
                            return MESSAGES_VIEW_TYPE_SELF_FILE;
                        }
                    } else {
                        if (MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc())) {
                            return MESSAGES_VIEW_TYPE_OTHER_AUDIO;
                        } else {
                            return MESSAGES_VIEW_TYPE_OTHER_FILE;
                        }
                    }
                case ADMIN:
                    return MESSAGES_VIEW_TYPE_ADMIN;
            }
        }else{
            return MESSAGES_VIEW_TYPE_ADMIN;
        }

        // Reached only for a message type with no case above.
        return MESSAGES_VIEW_TYPE_SELF_TEXT;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Inserts one message at the front, the newest position. Only the new row needs binding: the
     * title, section and header checks of each row look at position+1, which an insert at index 0
     * does not change for existing rows. A null message is rejected and false is returned.
     */
    public boolean addNewerMessage(CommMessage msg) {
        if (msg != null) {
            mMessages.add(0, msg);
            notifyItemInserted(0);
            return true;
        }
        return false;
    }

    /**
     * Removes the first entry with the given id and notifies that position. If no entry matches,
     * nothing happens.
     */
    private void removeMessage(String messageId) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(messageId)) {
                mMessages.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Matches by id, so a different object with the same id removes the listed entry.
     */
    public void removeMessage(CommMessage msg) {
        removeMessage(msg.getId());
    }

    /**
     * Replaces the whole contents and returns the new count. Example: 5 old and 3 new messages
     * notify removal of 5 rows from 0, then insertion of 3 rows from 0, and return 3. A null list
     * changes nothing and returns 0, and an empty list clears the adapter. The argument must not
     * be this adapter's own list, because clear() would empty it before addAll copies from it.
     */
    public int updateMessages(List<CommMessage> newMessages) {
        if (newMessages != null) {
            // The old size is captured before clearing, so the removal notice covers every old
            // row.
            int size = mMessages.size();
            mMessages.clear();
            mMessages.addAll(newMessages);
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, mMessages.size());
            return newMessages.size();
        }
        return 0;
    }

    /**
     * Reloads a message from the database by id and replaces the list entry in place, keeping its
     * position; only that row is rebound. The loop stops at the first match.
     */
    public void updateMessage(String messageId) {
        int size = mMessages.size();
        for (int i = 0; i < size; i++) {
            if (mMessages.get(i).getId().equals(messageId)) {
                // The list entry becomes a fresh object from the database, so status changes
                // written to the old object are not carried over.
                CommMessage updatedMessage = DbChatsManager.getMessage(messageId);
                mMessages.set(i, updatedMessage);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Finds the row holding the old id and puts the database record stored under the new id in its
     * place. The row keeps its position while the message identity changes. Null slots are skipped
     * during the search.
     */
    public void updateMessage(String oldMessageId, String newMessageId) {
        int size = mMessages.size();
        for (int i = 0; i < size; i++) {
            if (mMessages.get(i) != null && mMessages.get(i).getId().equals(oldMessageId)) {
                CommMessage updatedMessage = DbChatsManager.getMessage(newMessageId);
                mMessages.set(i, updatedMessage);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Reads the ids stored by setCardView or setImageLayout and passes them on. Returning true
     * consumes the long press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String messageUserId = (String) v.getTag(R.string.tag_msg_user_id);
        mLongClickedOnMessageListener.onLongClickedOnMessage(messageId, messageUserId);
        return true;
    }

    /**
     * Inserts a batch at the front and keeps the batch's order, so its first element becomes
     * position 0. Example: 3 newer messages on a list of 10 give 13 rows, with the old first
     * message now at position 3. Null or empty input returns 0 and sends no notification.
     */
    public int addNewerMessages(List<CommMessage> newerMessages) {
        if (newerMessages != null && newerMessages.size() > 0) {
            mMessages.addAll(0, newerMessages);
            notifyItemRangeInserted(0, newerMessages.size());
            return newerMessages.size();
        }
        return 0;
    }

    /**
     * Empties the list and notifies removal of every previous row.
     */
    public void clear() {
        if (mMessages != null) {
            int size = mMessages.size();
            mMessages.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Does the same replacement as updateMessages, with the same notifications, the same return
     * value and the same rule that the argument must not be the adapter's own list.
     */
    public int update(List<CommMessage> messages) {
        if (messages != null) {
            int size = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, mMessages.size());
            return messages.size();
        }
        return 0;
    }

    /**
     * Picks the emoji size from three cases. A text made of exactly one emoji gets the
     * single-emoji size, and a text of two or more emojis and nothing else gets the only-emojis
     * size. Any text with other characters gets the default size, so one emoji alone takes the
     * first branch while the same emoji after a word takes the default.
     */
    protected void checkEmojis(EmojiInformation emojiInformation, TextViewHolder viewHolder) {
        int sizeRes;
        if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() == 1) {
            sizeRes = R.dimen.emoji_size_single_emoji;
        } else if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() > 1) {
            sizeRes = R.dimen.emoji_size_only_emojis;
        } else {
            sizeRes = R.dimen.emoji_size_default;
        }
        viewHolder.mMessageTv.setEmojiSizeRes(sizeRes, false);
    }

    /**
     * Chooses a FontAwesome icon and a color resource from the file type detected in the string.
     * PDF, Word, PowerPoint and Excel each have their own pair, and every other type gets the
     * generic file icon in dark grey.
     */
    protected void setFileImage(IconicsImageView imageView, String mediaSrc) {
        FontAwesome.Icon icon;
        int iconColorRes;

        switch (DataUtils.getFileType(mediaSrc)) {
            case PDF:
                icon = FontAwesome.Icon.faw_file_pdf;
                iconColorRes = R.color.pdf_color;
                break;
            case WORD:
                icon = FontAwesome.Icon.faw_file_word;
                iconColorRes = R.color.doc_color;
                break;
            case PPT:
                icon = FontAwesome.Icon.faw_file_powerpoint;
                iconColorRes = R.color.ppt_color;
                break;
            case EXCEL:
                icon = FontAwesome.Icon.faw_file_excel;
                iconColorRes = R.color.xls_color;
                break;
            default:
                icon = FontAwesome.Icon.faw_file;
                iconColorRes = R.color.grey_dark;
                break;
        }

        imageView.setIcon(new IconicsDrawable(MyApplication.getContext())
                .icon(icon)
                .color(IconicsColor.colorRes(iconColorRes)));
    }

    /**
     * Shows avatar and name unless the row at position+1 has the same sender, using the same rule
     * and Glide signature as the incoming binders. Returns true when they are shown.
     */
    protected boolean setUserView(int position, BaseViewHolder holder) {
        if (position < (mMessages.size() - 1) && (mMessages.get(position).getUserId().equals(mMessages.get(position + 1).getUserId()))) {
            holder.mUserIv.setVisibility(View.GONE);
            holder.mUserNameTv.setVisibility(View.GONE);
            return false;
        } else {
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
            holder.mUserNameTv.setText(mMessages.get(position).getDisplayName());
            return true;
        }
    }

    /**
     * Sets message text the same way the text binders do, with the caller choosing the prefix of
     * the transparent tail.
     */
    protected void setMessageTv(TextViewHolder holder, TextMessage message, String invisibleString) {
        checkEmojis(EmojiUtils.emojiInformation(message.getText()), holder);
        holder.mMessageTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText())));
        Spannable spannableString = new SpannableString(invisibleString + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMessageTv.append(spannableString);
        holder.mMessageTv.setMovementMethod(new PkMovementMethod());
        holder.mMessageTv.setClickable(false);
        holder.mMessageTv.setLongClickable(false);
    }

    /**
     * Stores the message id and the sender id on the card under fixed tag keys and attaches this
     * adapter as the long-click listener. onLongClick can then report the message without holding
     * row state.
     */
    protected void setCardView(View v, CommMessage message) {
        v.setTag(R.string.tag_msg_id, message.getId());
        v.setTag(R.string.tag_msg_user_id, message.getUserId());
        v.setOnLongClickListener(this);
    }

    /**
     * Tags the media layout like setCardView and adds a click handler that passes the message to
     * the media listener.
     */
    protected void setImageLayout(View v, MediaMessage message) {
        v.setTag(R.string.tag_msg_id, message.getId());
        v.setTag(R.string.tag_msg_user_id, message.getUserId());
        v.setOnLongClickListener(this);
        // Looks up the message by id in the current list at click time, so the handler reaches the
        // list's current object even if rows have moved since binding. The match ignores case and
        // the loop does not stop at the first hit, so every matching entry goes to the listener;
        // if none matches, nothing happens.
        v.setOnClickListener(view -> {
            String messageId = (String) view.getTag(R.string.tag_msg_id);

            for(CommMessage msg : mMessages){
                if(msg.getId().equalsIgnoreCase(messageId)){
                    mOnMediaClickListener.onClick(msg);
                }
            }
        });
    }

    /**
     * Shows a preview card for the first link in the message text. On a cache miss the card stays
     * hidden and a background fetch starts. Its success callback stores the metadata under the URL
     * and rebinds the requesting position, and that bind then finds the cache entry. An error
     * stores nothing, so the next bind of a row with that link tries again.
     */
    protected void setRichLinkPreview(final int position, String text, TextViewHolder holder) {
        String url = CommMessageHelper.extractFirstLink(mMessages.get(position).getText());
        // Hidden up front so a recycled holder does not show the previous message's preview while
        // this one is decided.
        holder.mRichLinkPreview.setVisibility(View.GONE);
        if(url == null) {
            holder.mRichLinkPreview.setVisibility(View.GONE);
        } else {
            MetaData metaData = mRichLinkMeta.get(url);
            if(metaData == null) {
                holder.mRichLinkPreview.setVisibility(View.GONE);
                new RichPreview().getPreview(new ResponseListener() {
                    @Override
                    public void onData(MetaData metaData, String givenUrl, int givenPosition) {
                        mRichLinkMeta.put(givenUrl, metaData);
                        // Rebinds the position captured when the request was made.
                        notifyItemChanged(givenPosition);
                    }
                    @Override
                    public void onError(Exception e, int givenPosition) {
                    }
                }, url, position);
            } else {
                // Metadata without a URL counts as no preview. Because it stays cached, the link
                // is not fetched again and the card stays hidden.
                if(metaData.getUrl() == null || metaData.getUrl().length() == 0) {
                    holder.mRichLinkPreview.setVisibility(View.GONE);
                } else {
                    holder.mRichLinkPreview.setVisibility(View.VISIBLE);
                    holder.mRichLinkTitle.setText(metaData.getTitle());
                    holder.mRichLinkDescription.setText(metaData.getDescription());
                    holder.mRichLinkUrl.setText(metaData.getUrl());
                    // The preview image shows the app placeholder both while loading and on error.
                    GlideApp.with(MyApplication.getContext())
                            .load(metaData.getImageurl())
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .into(holder.mRichLinkImage);
                    holder.mRichLinkPreview.setTag(url);
                    holder.mRichLinkPreview.setOnClickListener(v -> {
                        String urlString = (String) v.getTag();
                        if(!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                            urlString = "http://" + urlString;
                        }
                        if(urlString != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            // Starting an activity from the application context rather than from
                            // an activity requires FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MyApplication.getContext().startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    void setDownloadVisibility(MediaViewHolder holder, int progressVisibility, int downloadVisibility) {
        holder.mProgressBar.setVisibility(progressVisibility);
        holder.mDownloadView.setVisibility(downloadVisibility);
    }

    /**
     * Lists who marked the message as done. The user ids from the done marks are resolved to users
     * from the database. If there are no marks, or none of the users is found, the view is hidden.
     */
    protected void setDoneMarks(CommMessage commMessage, BaseViewHolder holder) {
        if(commMessage.getDoneMarks() == null || commMessage.getDoneMarks().size() == 0) {
            holder.mDoneMarksView.setVisibility(View.GONE);
        } else {
            List<String> userIds = new ArrayList<>();
            for(DoneMark doneMark : commMessage.getDoneMarks()) {
                userIds.add(doneMark.getUserId());
            }
            List<User> users = DbManager.getInstance().getUsers(userIds);
            if(users == null || users.size() == 0) {
                holder.mDoneMarksView.setVisibility(View.GONE);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(MyApplication.getContext().getString(R.string.done_from)).append(" ");
                // Every name but the last is followed by a comma and a space, and the last is
                // appended alone. Example: users A, B, C in the order getUsers returns them give
                // the done_from string, a space, then "A, B, C"; a single user gives only that
                // name, with no comma.
                for(int i = 0; i < users.size() - 1; i++) {
                    sb.append(users.get(i).getName()).append(", ");
                }
                sb.append(users.get(users.size() - 1).getName());
                holder.mDoneMarksTv.setText(sb.toString());
                holder.mDoneMarksView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the forward button only for non-text messages and only when the layout has one. The
     * shared listener reads the message id from the tag.
     */
    protected void setForwardView(CommMessage message, BaseViewHolder holder) {
        if(holder.mForwardView != null && message.getType() != MessageType.TEXT) {
            holder.mForwardView.setVisibility(View.VISIBLE);
            holder.mForwardView.setTag(R.string.tag_msg_id, message.getId());
            holder.mForwardView.setOnClickListener(mOnForwardClickListener);
        } else if(holder.mForwardView != null) {
            holder.mForwardView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the forwarded-from label and the name together, resolving the name through
     * UsersHelper. Returns whether they are shown.
     */
    protected boolean setForwardedFrom(String forwardedFrom, BaseViewHolder holder) {
        if(forwardedFrom == null) {
            holder.mForwardedNameTv.setVisibility(View.GONE);
            holder.mForwardedFromTv.setVisibility(View.GONE);
        } else {
            holder.mForwardedNameTv.setVisibility(View.VISIBLE);
            holder.mForwardedFromTv.setVisibility(View.VISIBLE);
            holder.mForwardedNameTv.setText(UsersHelper.getUsername(forwardedFrom));
        }
        return forwardedFrom != null;
    }

    /**
     * Captions are the text of a media message. Null or empty text hides the caption view.
     */
    void setCaption(MediaViewHolder holder, MediaMessage message) {
        if((message.getText() == null) || (message.getText().length() == 0)) {
            holder.mCaptionTv.setVisibility(View.GONE);
        } else {
            holder.mCaptionTv.setVisibility(View.VISIBLE);
            setCaptionTv(holder, message, " up");
        }
    }

    /**
     * Builds the caption with the same transparent time tail used for message text.
     */
    void setCaptionTv(MediaViewHolder holder, MediaMessage message, String invisibleString) {
        // Newlines become <br> after encoding. Encoding first keeps the user's own angle brackets
        // literal, and replacing afterwards keeps the inserted <br> tags unescaped, so fromHtml
        // renders them as line breaks.
        holder.mCaptionTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText()).replace("\n", "<br>")));
        Spannable spannableString = new SpannableString(invisibleString + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mCaptionTv.append(spannableString);
        holder.mCaptionTv.setMovementMethod(new PkMovementMethod());
        holder.mCaptionTv.setClickable(false);
        holder.mCaptionTv.setLongClickable(false);
    }

    /**
     * Renders the quoted-message preview. With no quoted id the block is hidden, and if the id is
     * not in the database a not-available text is shown without name or image. Otherwise the block
     * shows the quoted sender's name, a text chosen by type and, for images and videos, a
     * thumbnail with a play overlay for videos. The cancel control inside the block is hidden in
     * both visible cases.
     */
    void setQuotedView(BaseViewHolder holder, String messageId) {
        if (messageId == null) {
            holder.mQuotedView.setVisibility(View.GONE);
            holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
            holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
        } else {
            CommMessage message = DbChatsManager.getMessage(messageId);
            if(message == null) {
                holder.mQuotedView.setVisibility(View.VISIBLE);
                holder.mQuotedView.findViewById(R.id.quoted_cancel_iv).setVisibility(View.GONE);
                holder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                ((TextView)holder.mQuotedView.findViewById(R.id.quoted_text_tv)).setText(MyApplication.getContext().getString(R.string.quoted_messasge_not_available));
                holder.mQuotedView.findViewById(R.id.quoted_username_tv).setVisibility(View.GONE);
                holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
            } else {
                holder.mQuotedView.setVisibility(View.VISIBLE);
                holder.mQuotedView.findViewById(R.id.quoted_username_tv).setVisibility(View.VISIBLE);
                holder.mQuotedView.findViewById(R.id.quoted_cancel_iv).setVisibility(View.GONE);
                ((TextView)holder.mQuotedView.findViewById(R.id.quoted_username_tv)).setText(message.getDisplayName());
                // Stays null for a message type with no case below. The text view then keeps
                // whatever a recycled holder showed.
                String text = null;
                switch (message.getType()) {
                    case TEXT:
                        text = message.getText();
                        holder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                        holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                        holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                        break;
                    case IMAGE:
                    case VIDEO:
                        // Images and videos without a caption get a text representation from
                        // CommMessageHelper.
                        text = message.getText();
                        if(text == null || text.length() == 0) {
                            text = CommMessageHelper.getTextRepresentation(null, message);
                        }
                        // First request, from the local storage path. For the download states
                        // handled below, the later clear or request on the same view replaces it.
                        GlideApp.with(MyApplication.getContext()).load(MediaUtils.Storage.getMediaMessageStoragePath((MediaMessage) message)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(((ImageView)holder.mQuotedView.findViewById(R.id.quoted_image_iv)));
                        holder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.VISIBLE);
                        if(message.getType() == MessageType.VIDEO) {
                            holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.VISIBLE);
                            holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.VISIBLE);
                        } else {
                            holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                            holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                        }
                        // Pick the preview source depending on the download status
                        MediaMessage mediaMessage = (MediaMessage) message;
                        switch (mediaMessage.getDownloadStatus()) {
                            case TRANSMISSION_FAILED:
                                // Clearing cancels the request started above before the
                                // placeholder is set, so a late result cannot overwrite the
                                // placeholder.
                                GlideApp.with(MyApplication.getContext()).clear((ImageView) holder.mQuotedView.findViewById(R.id.quoted_image_iv));
                                ((ImageView)holder.mQuotedView.findViewById(R.id.quoted_image_iv)).setImageResource(R.drawable.uplink_image_placeholder);
                                break;
                            case NOT_DOWNLOADED:
                            case DOWNLOADING:
                                GlideApp.with(MyApplication.getContext()).load(MediaUtils.getChatMessageGlideUrl(mediaMessage.getMediaSrc(), message.getTopic())).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(((ImageView)holder.mQuotedView.findViewById(R.id.quoted_image_iv)));
                                break;
                            case DOWNLOADED:
                                GlideApp.with(MyApplication.getContext()).load(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(((ImageView)holder.mQuotedView.findViewById(R.id.quoted_image_iv)));
                                break;
                        }
                        break;
                    case FILE:
                        text = message.getText();
                        // Files without text show an emoji followed by the file source. Audio
                        // files use a different fixed code point from other files.
                        if(text == null || text.length() == 0) {
                            if(message instanceof MediaMessage && MediaUtils.isAudioFile(((MediaMessage) message).getMediaSrc())) {
                                text = CommMessageHelper.getEmojiByUnicode(127897) + " " + ((MediaMessage) message).getMediaSrc();
                            } else {
                                text = CommMessageHelper.getEmojiByUnicode(128196) + " " + ((MediaMessage) message).getMediaSrc();
                            }
                        }
                        holder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                        holder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                        holder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                        break;
                }
                if(text != null) {
                    ((TextView) holder.mQuotedView.findViewById(R.id.quoted_text_tv)).setText(text);
                }

                // The quote listener reads the quoted message id from this tag.
                holder.mQuotedView.findViewById(R.id.quoted_card).setTag(message.getId());
                holder.mQuotedView.findViewById(R.id.quoted_card).setOnClickListener(mOnQuoteClickListener);

            }
        }
    }

    /**
     * Hides the header container only when it would show no user, no name and no time. A null
     * holder is ignored.
     */
    void setMessageHeaderView(boolean hasUser, boolean hasName, boolean hasTime, BaseViewHolder holder) {
        if (holder != null) {
            if(!hasUser && !hasName && !hasTime) {
                holder.mMessageHeaderView.setVisibility(View.GONE);
            } else {
                holder.mMessageHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a relative date above the row when the next row at position+1 is on another date, is
     * null, or does not exist. Rows that are null or have a non-positive timestamp never get a
     * section. Example: positions 0 and 1 on the same day and position 2 on the day before give a
     * hidden section at 0, the date at 1, and the earlier date at 2.
     */
    private void setSectionView(final BaseViewHolder holder, final int position) {
        if (mMessages.get(position) != null && mMessages.get(position).getTimestamp() > 0) {
            if ((position < (mMessages.size() - 1)) && mMessages.get(position + 1) != null && (DateHelper.isSameDate(mMessages.get(position).getTimestamp(), mMessages.get(position + 1).getTimestamp()))) {
                holder.mSectionTv.setVisibility(View.GONE);
            } else {
                holder.mSectionTv.setVisibility(View.VISIBLE);
                holder.mSectionTv.setText(DateHelper.getRelativeDateString(mMessages.get(position).getTimestamp()));
            }
        } else {
            holder.mSectionTv.setVisibility(View.GONE);
        }
    }

    void setTime(TextView mTimeTv, long timestamp) {
        mTimeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(timestamp));
    }

    /**
     * Sets the delivery icon from the message status. PENDING and SIGNED get a transparent
     * drawable so the slot stays blank, SEALED gets ic_done and DELIVERED gets ic_done_all. Images
     * and videos use the white variants, and text and files the regular ones; any other type or
     * status leaves the previous icon.
     */
    protected void setStatusIndicator(CommMessage message, ImageView imageView) {
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                imageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)));
                break;
            case SEALED:
                switch (message.getType()) {
                    case TEXT:
                    case FILE:
                        imageView.setImageResource(R.drawable.ic_done);
                        break;
                    case IMAGE:
                    case VIDEO:
                        imageView.setImageResource(R.drawable.ic_done_white);
                        break;
                }
                break;
            case DELIVERED:
                switch (message.getType()) {
                    case TEXT:
                    case FILE:
                        imageView.setImageResource(R.drawable.ic_done_all);
                        break;
                    case IMAGE:
                    case VIDEO:
                        imageView.setImageResource(R.drawable.ic_done_all_white);
                        break;
                }
                break;
        }
    }

    /**
     * Manual download, started from a download button. The message is reread from the database by
     * id, and the method acts only if its status is TRANSMISSION_FAILED or NOT_DOWNLOADED. With
     * storage permission, the matching list entry is set to DOWNLOADING and its row rebound to
     * show the spinner, then MediaManager starts the download. Without permission, only a snackbar
     * message is broadcast.
     */
    protected void setMediaDownloading(String messageId) {
        MediaMessage message = (MediaMessage) DbChatsManager.getMessage(messageId);
        if (message.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED || message.getDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED) {
            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < mMessages.size(); i++) {
                    // Only the list entry's status changes here. The database copy read above is
                    // used for the check and for the download call.
                    if (mMessages.get(i).getId().equals(message.getId())) {
                        ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                        notifyItemChanged(i);
                        break;
                    }
                }
                // Passes true as the last argument, where the automatic downloads in the binders
                // pass false.
                MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), true);
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
            }
        }
    }

    /**
     * Retries a failed upload. If the stored message is TRANSMISSION_FAILED, the list entry is set
     * to UPLOADING and rebound, then the database copy is sent again through MediaManager.
     */
    protected void setMediaUploading(String messageId) {
        MediaMessage message = (MediaMessage) DbChatsManager.getMessage(messageId);
        if (message.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).getId().equals(message.getId())) {
                    ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.UPLOADING);
                    notifyItemChanged(i);
                    break;
                }
            }
            MediaManager.getInstance().sendMediaMessage(message, null);
        }
    }

    void setDownloadVisibility(BaseMessengerAdapter.MediaViewHolder holder, int progressVisibility, int downloadVisibility) {
        holder.mProgressBar.setVisibility(progressVisibility);
        holder.mDownloadView.setVisibility(downloadVisibility);
    }

    /**
     * Holder for outgoing text. The constructor replaces the time view chosen by TextViewHolder
     * with the right-side id.
     */
    public static class TextSelfViewHolder extends TextViewHolder {

        public final View mCardView;
        public final ImageView mStatusIndicatorIv;

        TextSelfViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.message_right_card);
            mTimeTv = (TextView) itemView.findViewById(R.id.message_right_time_tv);
            mStatusIndicatorIv = (ImageView) itemView.findViewById(R.id.message_right_indicator_iv);
        }
    }

    /**
     * Holder for incoming text. The avatar and name views come from BaseViewHolder.
     */
    public static class TextOtherWithHeaderViewHolder extends TextViewHolder {

        public final View mCardView;

        TextOtherWithHeaderViewHolder(View itemView) {
            super(itemView);
            mTimeTv = (TextView) itemView.findViewById(R.id.message_left_time_tv);
            mCardView = itemView.findViewById(R.id.message_left_card);
        }
    }

    public static class TextOtherViewHolder extends TextViewHolder {
        public final View mCardView;

        public TextOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = (TextView) itemView.findViewById(R.id.message_left_time_tv);
            mCardView = itemView.findViewById(R.id.message_left_card);
        }
    }

    /**
     * Holder for outgoing images. Its final mTimeTv hides BaseViewHolder.mTimeTv: binders that use
     * the concrete holder type get this field, while the base field stays null.
     */
    public static class ImageSelfViewHolder extends MediaViewHolder {

        public final ImageView mImageView;
        public final View mCardView;
        public final TextView mTimeTv;
        public final ImageView mStatusIndicatorIv;
        public final View mImageLayout;

        ImageSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.image_right_iv);
            mCardView = itemView.findViewById(R.id.image_right_card);
            mTimeTv = (TextView) itemView.findViewById(R.id.image_right_time_tv);
            mStatusIndicatorIv = (ImageView) itemView.findViewById(R.id.image_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.image_right_iv_layout);
        }
    }

    /**
     * Holder for incoming images. Like the other media holders it declares its own time field, and
     * also its own mMessageHeaderView, which is looked up with the same id as the base field.
     */
    public static class ImageOtherViewHolder extends MediaViewHolder {

        public final TextView mTimeTv;
        public final ImageView mImageView;
        public final View mCardView;
        public final View mMessageHeaderView;
        public final View mImageLayout;

        ImageOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = (TextView) itemView.findViewById(R.id.image_left_time_tv);
            mImageView = (ImageView) itemView.findViewById(R.id.image_left_iv);
            mCardView = itemView.findViewById(R.id.image_left_card);
            mMessageHeaderView = itemView.findViewById(R.id.header_rl);
            mImageLayout = itemView.findViewById(R.id.image_left_iv_layout);
        }
    }

    /**
     * Holder for outgoing videos. mDownloadIv from MediaViewHolder also serves as the play, upload
     * or download icon.
     */
    public static class VideoSelfViewHolder extends MediaViewHolder {

        public final ImageView mImageView;
        public final View mCardView;
        public final TextView mTimeTv;
        public final ImageView mStatusIndicatorIv;
        public final View mImageLayout;

        public VideoSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.video_right_iv);
            mCardView = itemView.findViewById(R.id.video_right_card);
            mTimeTv = (TextView) itemView.findViewById(R.id.video_right_time_tv);
            mStatusIndicatorIv = (ImageView) itemView.findViewById(R.id.video_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.video_right_iv_layout);
        }
    }

    /**
     * Holder for incoming videos, with the same lookups as the image holders but video ids.
     */
    public static class VideoOtherViewHolder extends MediaViewHolder {

        public final TextView mTimeTv;
        public final ImageView mImageView;
        public final View mCardView;
        public final View mMessageHeaderView;
        public final View mImageLayout;

        public VideoOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = (TextView) itemView.findViewById(R.id.video_left_time_tv);
            mImageView = (ImageView) itemView.findViewById(R.id.video_left_iv);
            mCardView = itemView.findViewById(R.id.video_left_card);
            mMessageHeaderView = itemView.findViewById(R.id.header_rl);
            mImageLayout = itemView.findViewById(R.id.video_left_iv_layout);
        }
    }

    /**
     * Holder for outgoing files. The icon view is an IconicsImageView, so setFileImage can set a
     * font icon on it.
     */
    public static class FileSelfViewHolder extends MediaViewHolder {

        public final IconicsImageView mImageView;
        public final TextView mTextTv;
        public final View mCardView;
        public final TextView mTimeTv;
        public final ImageView mStatusIndicatorIv;
        public final View mImageLayout;

        public FileSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = (IconicsImageView) itemView.findViewById(R.id.file_right_iv);
            mTextTv = (TextView) itemView.findViewById(R.id.file_right_tv);
            mCardView = itemView.findViewById(R.id.file_right_card);
            mTimeTv = (TextView) itemView.findViewById(R.id.file_right_time_tv);
            mStatusIndicatorIv = (ImageView) itemView.findViewById(R.id.file_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.file_right_iv_layout);
        }
    }

    /**
     * Holder for incoming files, matching the outgoing one but with left-side ids.
     */
    public static class FileOtherViewHolder extends MediaViewHolder {

        public final TextView mTimeTv;
        public final IconicsImageView mImageView;
        public final TextView mTextTv;
        public final View mCardView;
        public final View mMessageHeaderView;
        public final View mImageLayout;

        public FileOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = (TextView) itemView.findViewById(R.id.file_left_time_tv);
            mImageView = (IconicsImageView) itemView.findViewById(R.id.file_left_iv);
            mTextTv = (TextView) itemView.findViewById(R.id.file_left_tv);
            mCardView = itemView.findViewById(R.id.file_left_card);
            mMessageHeaderView = itemView.findViewById(R.id.header_rl);
            mImageLayout = itemView.findViewById(R.id.file_left_iv_layout);
        }
    }

    /**
     * Holder for audio on both sides, so both audio layouts need the same ids. mTextTv looks up
     * text_tv, the same id MediaViewHolder uses for mCaptionTv. In these layouts both fields refer
     * to one view, and caption changes and placeholder visibility changes act on it alike.
     */
    public static class AudioViewHolder extends MediaViewHolder {

        public final View mCardView;
        public final TextView mTimeTv;
        public final ImageView mStatusIndicatorIv;
        public final AudioSenseiPlayerView mAudioView;
        public final TextView mTextTv;
        public final View mImageIv;

        AudioViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.card);
            mTimeTv = (TextView) itemView.findViewById(R.id.time_tv);
            mStatusIndicatorIv = (ImageView) itemView.findViewById(R.id.indicator_iv);
            mAudioView = (AudioSenseiPlayerView) itemView.findViewById(R.id.audio_view);
            mTextTv = (TextView) itemView.findViewById(R.id.text_tv);
            mImageIv = itemView.findViewById(R.id.image_iv);
        }
    }

    /**
     * Holder for the separator view type, inflated from the messenger header layout.
     */
    static class HeaderViewHolder extends BaseViewHolder {
        final View mView;
        final TextView mMessageTv;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mMessageTv = (TextView) mView.findViewById(R.id.messenger_header_tv);
        }
    }

    /**
     * Base for every media holder: progress bar, download overlay with its icon, and the caption
     * view. The payload bind updates only mProgressBar, through this type.
     */
    public static class MediaViewHolder extends BaseViewHolder {
        public final ProgressBar mProgressBar;
        public final View mDownloadView;
        public final ImageView mDownloadIv;
        final EmojiPaddingLastLineTextView mCaptionTv;

        MediaViewHolder(View itemView) {
            super(itemView);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
            mDownloadView = itemView.findViewById(R.id.download_layout);
            mDownloadIv = (ImageView) itemView.findViewById(R.id.download_iv);
            mCaptionTv = (EmojiPaddingLastLineTextView) itemView.findViewById(R.id.text_tv);
        }
    }

    /**
     * Base for text holders. The rich link views are looked up inside the preview container, so
     * every layout using this holder needs that container. The time view defaults to the left-side
     * id, and subclasses may replace it.
     */
    public static class TextViewHolder extends BaseViewHolder {

        public final EmojiPaddingLastLineTextView mMessageTv;
        final View mRichLinkPreview;
        final TextView mRichLinkTitle;
        final TextView mRichLinkDescription;
        final TextView mRichLinkUrl;
        final ImageView mRichLinkImage;

        TextViewHolder(View itemView) {
            super(itemView);
            mMessageTv = (EmojiPaddingLastLineTextView) itemView.findViewById(R.id.message_text_tv);
            // Set once at creation. The binders set it again and then reset clickability, because
            // setMovementMethod turns clickability back on.
            mMessageTv.setMovementMethod(new PkMovementMethod());
            mMessageTv.setClickable(false);
            mMessageTv.setLongClickable(false);
            mRichLinkPreview = itemView.findViewById(R.id.messenger_rich_link_preview);
            mRichLinkTitle = (TextView)  mRichLinkPreview.findViewById(R.id.rich_link_title);
            mRichLinkDescription = (TextView) mRichLinkPreview.findViewById(R.id.rich_link_desp);
            mRichLinkUrl = (TextView) mRichLinkPreview.findViewById(R.id.rich_link_url);
            mRichLinkImage = (ImageView) mRichLinkPreview.findViewById(R.id.rich_link_image);
            mTimeTv = (TextView) itemView.findViewById(R.id.message_left_time_tv);
        }
    }

    /**
     * Views shared by all rows, looked up by fixed ids; findViewById returns null for an id the
     * layout lacks. setForwardView checks mForwardView for null, while the other binders use these
     * fields directly, so any layout bound through them needs the matching ids.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Not assigned here. Holders whose binders call setTime assign it or declare their own
         * field.
         */
        public TextView mTimeTv;
        final TextView mGroupTitle;
        final View mDoneMarksView;
        final TextView mDoneMarksTv;
        public final TextView mUserNameTv;
        public final ImageView mUserIv;
        final View mForwardedFromTv;
        final TextView mForwardedNameTv;
        View mForwardView;
        final TextView mSectionTv;
        final View mMessageHeaderView;
        public final View mUnreadView;
        View mQuotedView;

        BaseViewHolder(View itemView) {
            super(itemView);
            mGroupTitle = (TextView) itemView.findViewById(R.id.search_messages_group_title);
            mDoneMarksView = itemView.findViewById(R.id.message_done_mark);
            mDoneMarksTv = (TextView) itemView.findViewById(R.id.message_done_mark_tv);
            mUserNameTv = (TextView) itemView.findViewById(R.id.username_tv);
            mUserIv = (ImageView) itemView.findViewById(R.id.user_iv);
            mForwardedFromTv = itemView.findViewById(R.id.forwarded_from_tv);
            mForwardedNameTv = (TextView) itemView.findViewById(R.id.forwarded_from_user_tv);
            mForwardView = itemView.findViewById(R.id.forward_rl);
            mSectionTv = (TextView) itemView.findViewById(R.id.section_tv);
            mMessageHeaderView = itemView.findViewById(R.id.header_rl);
            mUnreadView = itemView.findViewById(R.id.message_unread_mark);
            mQuotedView = itemView.findViewById(R.id.quoted_preview);
        }
    }

    /**
     * Holder for admin messages and null slots. Binding sets only the group title and the text.
     */
    public static class TextAdminViewHolder extends BaseViewHolder {

        final View mView;
        final View mCardView;
        public final TextView mMessageTv;

        TextAdminViewHolder(View  itemView) {
            super(itemView);
            mView = itemView;
            mCardView = mView.findViewById(R.id.card_view);
            mMessageTv = (TextView) mView.findViewById(R.id.messenger_admin_tv);
        }
    }


}
