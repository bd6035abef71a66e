/*
 * Drives a RecyclerView chat list held newest first, where index 0 is the latest message or a
 * typing row. getItemViewType maps each message's type and sender (own user or someone else, audio
 * or plain file) to a view type. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder hands the row to an abstract per-type setter that subclasses implement. Those
 * setters use the shared helpers here for time, status icon, sender header, forward button,
 * quotes, done marks and link previews. Bind calls that carry a payload refresh only the media
 * download state. Mutators such as addNewerMessage, updateMessages and removeMessage edit
 * mMessages and then send the matching notify call.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;
import com.rygelouv.audiosensei.player.MediaPlayerHolder;
import com.vanniktech.emoji.EmojiInformation;
import com.vanniktech.emoji.EmojiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.PkMovementMethod;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView;
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData;
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener;
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview;

public abstract class BaseMessengerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder and both
     * bind paths, so every TYPE_ value must stay distinct. TYPE_HEADER is returned only for a
     * position equal to the list size, and TYPE_ADMIN is also used for null list entries.
     */
    static final int TYPE_HEADER = 42;
    static final int TYPE_ADMIN = 43;

    /**
     * Each content kind has a self and an other variant so the right-aligned and left-aligned
     * layouts can be inflated separately. Incoming text uses TYPE_TEXT_OTHER_WITH_HEADER (10),
     * which takes the one number not used by the 0–9 range.
     */
    static final int TYPE_TEXT_SELF = 0;
    static final int TYPE_TEXT_OTHER_WITH_HEADER = 10;
    static final int TYPE_IMAGE_SELF = 2;
    static final int TYPE_IMAGE_OTHER = 3;
    static final int TYPE_VIDEO_SELF = 4;
    static final int TYPE_VIDEO_OTHER = 5;
    static final int TYPE_FILE_SELF = 6;
    static final int TYPE_FILE_OTHER = 7;
    static final int TYPE_AUDIO_SELF = 8;
    static final int TYPE_AUDIO_OTHER = 9;

    /**
     * Private because only getItemViewType produces it, for a message whose type is TYPING.
     * typingVisible() expects such a row only at index 0.
     */
    private static final int TYPE_TYPING = 70;

    static final int MARGIN_START = 140;
    static final int MARGIN_NORMAL = 5;
    /**
     * Package-visible so that subclass setters can attach them to media views and audio players;
     * the remaining listeners are private and are wired only through helpers in this class.
     */
    final MediaPlayerHolder.OnCompletionListener mOnCompletionListener;
    final View.OnClickListener mOnMediaClickListener;
    final LongClickedOnMessageListener mLongClickedOnMessageListener;
    /**
     * Prefixes for the timestamp text that setMessageTv appends, in a transparent colour, to the
     * end of a message; setCaption always passes the self variant.
     */
    static final String TIME_SELF_SEPARATOR = " up";
    static final String TIME_OTHER_SEPARATOR = " i";

    /**
     * Ordered newest first, and entries may be null, which the bind and view-type code check for.
     * It is the list passed to the constructor, used without a copy, until removeMessagesFromUser
     * replaces the reference.
     */
    protected List<CommMessage> mMessages;
    private final LatestMessageVisibleListener mLatestMessageVisibleListener;
    private final View.OnClickListener mOnForwardClickListener;
    private final View.OnClickListener mOnQuoteClickListener;

    /**
     * Link-preview cache keyed by URL. setRichLinkPreview reads it and the preview callback fills
     * it. Entries are only added, so each URL is fetched again only while its entry is still
     * missing.
     */
    private final HashMap<String, MetaData> mRichLinkMeta;
    /**
     * Position last reported to onSectionHeaderChanged; starts at 0, so a first report of position
     * 0 does not update mSectionTimestamp.
     */
    private int mLastVisibleItem;
    private long mSectionTimestamp;

    /**
     * Stores the caller's list as is, so later adds and removes here also change that list. All
     * listeners are kept for use when rows are bound.
     */
    protected BaseMessengerAdapter(List<CommMessage> messages, LatestMessageVisibleListener latestMessageVisibleListener,
                                   View.OnClickListener onMediaClickListener,
                                   LongClickedOnMessageListener longClickedOnMessageListener,
                                   View.OnClickListener onForwardClickListener,
                                   View.OnClickListener onQuoteClickListener,
                                   MediaPlayerHolder.OnCompletionListener onCompletionListener) {
        mMessages = messages;
        mLatestMessageVisibleListener = latestMessageVisibleListener;
        mOnMediaClickListener = onMediaClickListener;
        mOnForwardClickListener = onForwardClickListener;
        mOnQuoteClickListener = onQuoteClickListener;
        mLongClickedOnMessageListener = longClickedOnMessageListener;
        mOnCompletionListener = onCompletionListener;

        // Starts empty for each adapter instance, so link previews are fetched again after the
        // adapter is recreated.
        mRichLinkMeta = new HashMap<>();
    }

    /**
     * Returns the live list, not a copy; after removeMessagesFromUser this is a new list object,
     * not the one given to the constructor.
     */
    public List<CommMessage> getMessages() {
        return mMessages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The default label sits on the TYPE_TEXT_SELF case, so any unknown view type falls
        // through and gets a right-aligned text holder.
        switch (viewType) {
            default:
            case TYPE_TEXT_SELF: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_message_right, parent, false);
                return new TextSelfViewHolder(view);
            }
            case TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case TYPE_IMAGE_SELF: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_image_right, parent, false);
                return new ImageSelfViewHolder(view);
            }
            case TYPE_IMAGE_OTHER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_image_left, parent, false);
                return new ImageOtherViewHolder(view);
            }
            case TYPE_VIDEO_SELF: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_video_right, parent, false);
                return new VideoSelfViewHolder(view);
            }
            case TYPE_VIDEO_OTHER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_video_left, parent, false);
                return new VideoOtherViewHolder(view);
            }
            case TYPE_ADMIN: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_admin, parent, false);
                return new TextAdminViewHolder(view);
            }
            case TYPE_FILE_OTHER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_file_left, parent, false);
                return new FileOtherViewHolder(view);
            }
            case TYPE_FILE_SELF: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_file_right, parent, false);
                return new FileSelfViewHolder(view);
            }
            // Both audio directions share AudioViewHolder and differ only in the inflated layout,
            // so the holder's view ids must match in both layouts.
            case TYPE_AUDIO_OTHER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_audio_left, parent, false);
                return new AudioViewHolder(view);
            }
            case TYPE_AUDIO_SELF: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_audio_right, parent, false);
                return new AudioViewHolder(view);
            }
            case TYPE_TYPING: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messenger_typing_indicator, parent, false);
                return new TypingViewHolder(view);
            }
            case TYPE_TEXT_OTHER_WITH_HEADER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messenger_message_left, parent, false);
                return new TextOtherWithHeaderViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. A non-empty one comes from notifyItemChanged
        // or notifyItemRangeChanged with a payload, and only the media download state is
        // refreshed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Null placeholder rows have nothing to refresh.
            if (mMessages.get(position) == null) {
                return;
            }
            // Only media view types react to payloads; text, admin, header and typing rows ignore
            // them.
            switch (getItemViewType(position)) {
                case TYPE_IMAGE_OTHER:
                case TYPE_VIDEO_OTHER:
                case TYPE_FILE_OTHER:
                case TYPE_AUDIO_OTHER:
                case TYPE_AUDIO_SELF:
                case TYPE_FILE_SELF:
                case TYPE_IMAGE_SELF:
                case TYPE_VIDEO_SELF: {
                    // Guards the cast below in case the list holds a non-media object at a
                    // position whose view type is a media type.
                    if (!(mMessages.get(position) instanceof MediaMessage)) {
                        break;
                    }

                    MediaMessage msg = (MediaMessage) mMessages.get(position);

                    if (payloads.get(0) instanceof String && ((String) payloads.get(0)).equalsIgnoreCase("updateOnResume")) {
                        // payload sent by updateAllDownloadProgresses(): reload the message from the database
                        CommMessage dbMsg = DbChatsManager.getMessage(mMessages.get(position).getId());
                        // The fresh DB record always replaces the list entry. msg is swapped to it
                        // only when the entry in memory was not DOWNLOADED and the stored one is,
                        // so a finished download is shown at once. In other cases the UI below
                        // uses the in-memory copy and its progress value.
                        if (dbMsg instanceof MediaMessage) {
                            if (msg != null && dbMsg != null
                                    && msg.getDownloadStatus() != MediaDownloadStatus.DOWNLOADED
                                    && ((MediaMessage) dbMsg).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                msg = (MediaMessage) DbChatsManager.getMessage(mMessages.get(position).getId());
                            }
                            mMessages.set(position, dbMsg);
                        }
                    }

                    if (!(msg instanceof MediaMessage)) {
                        break;
                    }

                    // Maps download status to the two views: failed or not downloaded shows only
                    // the download button; upload states and DOWNLOADING show only the progress
                    // bar; DOWNLOADING also copies the current percentage into it.
                    switch (msg.getDownloadStatus()) {
                        case NOT_DOWNLOADED:
                        case TRANSMISSION_FAILED: {
                            setDownloadVisibility((MediaViewHolder) holder, View.GONE, View.VISIBLE);
                            break;
                        }
                        case NOT_UPLOADED:
                        case UPLOADING: {
                            setDownloadVisibility((MediaViewHolder) holder, View.VISIBLE, View.GONE);
                            break;
                        }
                        case DOWNLOADING: {
                            MediaViewHolder mediaHolder = (MediaViewHolder) holder;
                            setDownloadVisibility(mediaHolder, View.VISIBLE, View.GONE);
                            mediaHolder.mProgressBar.setProgress(msg.getDownloadProgress());
                            break;
                        }
                        case UPLOADED:
                        case DOWNLOADED: {
                            // For a video, the download view stays visible as a play icon. A fully
                            // downloaded video shows it without the progress bar and turns off its
                            // click handling; an uploaded one shows both. Other media hide the
                            // button once the status is DOWNLOADED.
                            switch (msg.getMediaType()) {
                                case VIDEO: {
                                    MediaViewHolder mediaHolder = (MediaViewHolder) holder;
                                    if (msg.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                        setDownloadVisibility(mediaHolder, View.GONE, View.VISIBLE);
                                        mediaHolder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                                        mediaHolder.mDownloadView.setClickable(false);
                                    } else {
                                        setDownloadVisibility(mediaHolder, View.VISIBLE, View.VISIBLE);
                                        mediaHolder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                                    }
                                    break;
                                }
                                default: {
                                    if (msg.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                        setDownloadVisibility((MediaViewHolder) holder, View.GONE, View.GONE);
                                    } else {
                                        setDownloadVisibility((MediaViewHolder) holder, View.VISIBLE, View.GONE);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Null rows skip the per-type setter but still reach the section and latest-visible
        // handling below.
        if (mMessages.get(position) != null) {
            switch (getItemViewType(position)) {
                case TYPE_TEXT_SELF: {

                    setTextSelfView((TextSelfViewHolder) holder, position,
                            (TextMessage) mMessages.get(position));
                    break;
                }
                case TYPE_HEADER: {
                    setHeaderView((HeaderViewHolder) holder);
                    break;
                }
                case TYPE_IMAGE_SELF: {
                    setImageSelfView((ImageSelfViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_IMAGE_OTHER: {
                    setImageOtherView((ImageOtherViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_VIDEO_SELF: {
                    setVideoSelfView((VideoSelfViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_VIDEO_OTHER: {
                    setVideoOtherView((VideoOtherViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_ADMIN: {
                    setTextAdminView((TextAdminViewHolder) holder, position, mMessages.get(position).getText());
                    break;
                }
                case TYPE_FILE_SELF: {
                    setFileSelfView((FileSelfViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_FILE_OTHER: {
                    setFileOtherView((FileOtherViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_AUDIO_SELF: {
                    setAudioSelfView((AudioViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_AUDIO_OTHER: {
                    setAudioOtherView((AudioViewHolder) holder, position,
                            (MediaMessage) mMessages.get(position));
                    break;
                }
                case TYPE_TEXT_OTHER_WITH_HEADER: {
                    setTextOtherWithHeaderView((TextOtherWithHeaderViewHolder) holder, position,
                            (TextMessage) mMessages.get(position));
                    break;
                }
                default:
                    break;
            }
        }

        // The typing row at position 0 gets no date section; every other row gets one from
        // setSectionView.
        if (!(position == 0 && typingVisible())) {
            setSectionView((BaseViewHolder) holder, position);
        }

        // Binding position 0, including a typing row there, means the newest item is on screen, so
        // the listener is told each time it is bound.
        if (position == 0 && mLatestMessageVisibleListener != null) {
            mLatestMessageVisibleListener.onLatestMessageVisible();
        }
    }

    /**
     * Because the list runs newest first, position + 1 is the older neighbour. Example: messages
     * at indices 4 and 5 from different days means index 4 shows its relative date. The last index
     * always shows it, and rows with timestamp 0 or less never do.
     */
    private void setSectionView(BaseViewHolder holder, int position) {
        if (mMessages.get(position) == null) {
            return;
        }

        // Show the date on the last (oldest) message of each day
        if (mMessages.get(position).getTimestamp() > 0
                && (position >= mMessages.size() - 1
                || !DateHelper.isSameDate(mMessages.get(position).getTimestamp(), mMessages.get(position + 1).getTimestamp()))) {
            holder.mSectionTv.setVisibility(View.VISIBLE);
            holder.mSectionTv.setText(DateHelper.getRelativeDateString(mMessages.get(position).getTimestamp()));
        } else {
            holder.mSectionTv.setVisibility(View.GONE);
        }
    }

    /**
     * Timestamps in this adapter are passed to the micros formatter, so callers must hand in
     * microseconds.
     */
    void setTime(TextView timeTv, long timestamp) {
        timeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(timestamp));
    }

    /**
     * Chooses the layout from message type and whether getUserId() belongs to the signed-in user.
     * Null entries become TYPE_ADMIN, and unknown message types become TYPE_TEXT_SELF.
     */
    @Override
    public int getItemViewType(int position) {
        // getItemCount returns mMessages.size(), so RecyclerView only asks for positions below the
        // size and this branch is reached only on a direct call.
        if (position == mMessages.size()) {  // last item, header view
            return TYPE_HEADER;
        } else if (mMessages.get(position) != null) {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    return MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()) ?
                            TYPE_TEXT_SELF : TYPE_TEXT_OTHER_WITH_HEADER;
                case IMAGE:
                    return MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()) ?
                            TYPE_IMAGE_SELF : TYPE_IMAGE_OTHER;
                case VIDEO:
                    return MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()) ?
                            TYPE_VIDEO_SELF : TYPE_VIDEO_OTHER;
                // FILE messages are split again by file name. Example: an audio file from another
                // user yields TYPE_AUDIO_OTHER (9), while a non-audio file from the own user
                // yields TYPE_FILE_SELF (6).
                case FILE:
                    return MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()) ?
                            MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc()) ?
                                    TYPE_AUDIO_SELF : TYPE_FILE_SELF :
                            MediaUtils.isAudioFile(((MediaMessage) mMessages.get(position)).getMediaSrc()) ?
                                    TYPE_AUDIO_OTHER : TYPE_FILE_OTHER;
                case ADMIN:
                    return TYPE_ADMIN;
                case TYPING:
                    return TYPE_TYPING;
                default:
                    return TYPE_TEXT_SELF;
            }
        } else {
            return TYPE_ADMIN;
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Bounds-checked accessor: an empty list or an index outside 0..size-1 gives null instead of
     * throwing.
     */
    public CommMessage getItemAt(int index) {
        if (mMessages.size() == 0 || index < 0 || index >= mMessages.size()) {
            return null;
        }
        return mMessages.get(index);
    }

    /**
     * Subclasses report the timestamp range they hold; setQuotedView uses getOldestTimestamp as
     * the upper bound when it loads older history.
     */
    abstract public long getOldestTimestamp();

    abstract public long getNewestTimestamp();

    abstract public int addOlderMessages(List<CommMessage> messages);

    abstract public int addNewerMessages(List<CommMessage> messages);

    /**
     * Inserts at index 1 when a typing row holds index 0, so the typing row stays first. A null
     * msg adds nothing and returns false.
     */
    public boolean addNewerMessage(CommMessage msg) {
        if (msg != null) {
            int index = typingVisible() ? 1 : 0;
            mMessages.add(index, msg);
            notifyItemInserted(index);
            return true;
        }
        return false;
    }

    /**
     * Removes only the first entry whose id matches exactly and notifies that single position; no
     * match leaves the list unchanged.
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

    public void removeMessage(CommMessage item) {
        removeMessage(item.getId());
    }

    /**
     * True only when index 0 is a non-null message of type TYPING. Insert and unread logic use
     * this to offset indices by one.
     */
    boolean typingVisible() {
        return mMessages.size() > 0 && mMessages.get(0) != null
                && mMessages.get(0).getType() != null && mMessages.get(0).getType() == MessageType.TYPING;
    }

    /**
     * Replaces the whole content and keeps a fresh typing row at the top when one was showing
     * before. The returned count covers newMessages only, not the typing row. A null list changes
     * nothing and returns 0.
     */
    public int updateMessages(List<CommMessage> newMessages) {

        boolean typingVisible = typingVisible();

        if (newMessages != null) {
            int oldSize = mMessages.size();
            mMessages.clear();
            if (typingVisible) {
                mMessages.add(new TypingChatMessage());
            }
            mMessages.addAll(newMessages);
            // The removal is reported with the old size and the insertion with the new size, so
            // RecyclerView sees the full swap even when the two sizes differ.
            notifyItemRangeRemoved(0, oldSize);
            notifyItemRangeInserted(0, mMessages.size());
            return newMessages.size();
        }
        return 0;
    }

    /**
     * Reloads one row from the database by id and rebinds it at the same position. When the
     * database has no record, the row in memory is kept and no change is announced.
     */
    public void updateMessage(String messageId) {
        for (int i = 0, size = mMessages.size(); i < size; i++) {
            if (mMessages.get(i).getId().equals(messageId)) {
                CommMessage dbMessage = DbChatsManager.getMessage(messageId);

                if (dbMessage != null) {
                    mMessages.set(i, dbMessage);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * Finds the row under oldMessageId but loads the record stored under newMessageId, so the row
     * keeps its position while its content and id switch to the new record.
     */
    public void updateMessage(String oldMessageId, String newMessageId) {
        for (int i = 0, size = mMessages.size(); i < size; i++) {
            if (mMessages.get(i) != null && mMessages.get(i).getId().equals(oldMessageId)) {
                CommMessage dbMessage = DbChatsManager.getMessage(newMessageId);

                if (dbMessage != null) {
                    mMessages.set(i, dbMessage);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * A PENDING message counts as stale once its microsecond timestamp, turned into milliseconds,
     * is more than 5000 ms in the past. Example: 1,000,000,000 µs is 1,000,000 ms, so it is stale
     * once the clock passes 1,005,000 ms. The first stale row triggers a rebind of every row and
     * the loop stops.
     */
    public void checkNotSentMessages() {
        for (int i = 0, size = mMessages.size(); i < size; i++) {
            if (mMessages.get(i).getStatus() == MessageStatus.PENDING &&
                    mMessages.get(i).getTimestamp() / 1000L
                            + 5000L < System.currentTimeMillis()) {
                notifyItemChanged(i);
                notifyItemRangeChanged(0, mMessages.size());
                break;
            }
        }
    }

    /**
     * Linear search by exact id; returns the list's own object, so changes to it show up in the
     * adapter.
     */
    public CommMessage getMessageWithId(String messageId) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(messageId)) {
                return mMessages.get(i);
            }
        }
        return null;
    }

    /**
     * Filters a copy, then swaps the field to point at it, so the list passed to the constructor
     * is left unchanged from here on.
     */
    public void removeMessagesFromUser(String userId) {
        int oldSize = mMessages.size();
        List<CommMessage> tmp = new ArrayList<>(mMessages);
        for (int i = 0; i < tmp.size(); i++) {
            if (tmp.get(i).getUserId().equals(userId)) {
                tmp.remove(i);
                // Stepping i back after a removal re-examines the element that slid into slot i.
                // Example: [A, B, A] with user A removed becomes [B, A] with i back to 0; B is
                // kept and the remaining A is removed at i = 1, leaving [B].
                i--;
            }
        }
        // The change is reported as a full removal and re-insertion, because the removed positions
        // are not tracked.
        mMessages = tmp;
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mMessages.size());
    }

    /**
     * Chooses a FontAwesome icon and colour resource from the file type DataUtils finds in the
     * name: PDF, Word, PowerPoint and Excel each get their own pair, and any other type gets a
     * plain file icon in dark grey.
     */
    void setFileImage(IconicsImageView imageView, String filename) {
        FontAwesome.Icon ic;
        int color;
        switch (DataUtils.getFileType(filename)) {
            case PDF:
                ic = FontAwesome.Icon.faw_file_pdf;
                color = R.color.pdf_color;
                break;
            case WORD:
                ic = FontAwesome.Icon.faw_file_word;
                color = R.color.doc_color;
                break;
            case PPT:
                ic = FontAwesome.Icon.faw_file_powerpoint;
                color = R.color.ppt_color;
                break;
            case EXCEL:
                ic = FontAwesome.Icon.faw_file_excel;
                color = R.color.xls_color;
                break;
            default:
                ic = FontAwesome.Icon.faw_file;
                color = R.color.grey_dark;
                break;
        }
        imageView.setIcon(new IconicsDrawable(MyApplication.getContext())
                .icon(ic)
                .color(IconicsColor.colorRes(color)));
    }

    /**
     * unreadIndex counts positions without the typing row, so it is shifted by one while that row
     * holds index 0. Example: unreadIndex 3 with typing visible marks position 4. A negative index
     * hides the marker, and layouts without the view are skipped.
     */
    void checkUnread(int position, int unreadIndex, BaseViewHolder baseViewHolder) {
        if (baseViewHolder.mUnreadView != null) {
            if (unreadIndex >= 0) {
                // typing indicator
                if (typingVisible()) {
                    unreadIndex++;
                }
                if (position == unreadIndex) {
                    baseViewHolder.mUnreadView.setVisibility(View.VISIBLE);
                } else {
                    baseViewHolder.mUnreadView.setVisibility(View.GONE);
                }
            } else {
                baseViewHolder.mUnreadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the emoji size from the message content: exactly one emoji alone gets the single-emoji
     * size, two or more emojis with no other text get the only-emojis size, and anything else,
     * including text with no emojis, gets the default.
     */
    private void checkEmojis(EmojiInformation emojiInformation, TextViewHolder baseViewHolder) {
        int emojiSize;
        if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() == 1) {
            emojiSize = R.dimen.emoji_size_single_emoji;
        } else if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() > 1) {
            emojiSize = R.dimen.emoji_size_only_emojis;
        } else {
            emojiSize = R.dimen.emoji_size_default;
        }

        baseViewHolder.mMessageTv.setEmojiSizeRes(emojiSize, false);
    }

    /**
     * Returns whether the avatar and name are shown. They appear when the older neighbour at
     * position + 1 is from a different user or the row is the last one, so a run of messages from
     * one sender shows them once, on its oldest message.
     */
    boolean setUserView(int position, BaseViewHolder baseViewHolder) {
        //hide user name and avatar when the next message comes from the same user
        if (position >= mMessages.size() - 1 ||
                !mMessages.get(position).getUserId().equals(mMessages.get(position + 1).getUserId())) {
            baseViewHolder.mUserIv.setVisibility(View.VISIBLE);
            baseViewHolder.mUserNameTv.setVisibility(View.VISIBLE);

            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(baseViewHolder.mUserIv);
            baseViewHolder.mUserNameTv.setText(mMessages.get(position).getDisplayName());
            return true;
        } else {
            baseViewHolder.mUserIv.setVisibility(View.GONE);
            baseViewHolder.mUserNameTv.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Tags the message and sender ids onto the card, so handlers attached to it can find the
     * message from the view alone.
     */
    void setCardView(View parent, CommMessage commMessage) {
        parent.setTag(R.string.tag_msg_id, commMessage.getId());
        parent.setTag(R.string.tag_msg_user_id, commMessage.getUserId());
    }

    /**
     * Per-type binders that subclasses implement; onBindViewHolder calls each one with the holder
     * type created for its view type in onCreateViewHolder.
     */
    abstract protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage message);

    abstract protected void setImageSelfView(ImageSelfViewHolder holder, int position, MediaMessage message);

    abstract protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage message);

    abstract protected void setVideoSelfView(VideoSelfViewHolder holder, int position, MediaMessage message);

    abstract protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage message);

    abstract protected void setTextAdminView(TextAdminViewHolder holder, int position, String text);

    abstract protected void setHeaderView(HeaderViewHolder holder);

    abstract protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage message);

    abstract protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage message);

    abstract protected void setAudioSelfView(AudioViewHolder holder, int position, MediaMessage mediaMessage);

    abstract protected void setAudioOtherView(AudioViewHolder holder, int position, MediaMessage mediaMessage);

    /**
     * Subclasses add or remove the TYPING entry at index 0 that typingVisible() and the index
     * offsets in this class depend on.
     */
    abstract public void showTypingIndicator(boolean show);

    abstract protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, TextMessage message);

    /**
     * SEALED shows a single check and DELIVERED a double check, in a white variant for image and
     * video rows and the normal variant for text and file rows. SIGNED and PENDING show a
     * transparent drawable. Any other status, or another type under SEALED or DELIVERED, leaves
     * the ImageView as it was.
     */
    void setStatusIndicator(CommMessage m, ImageView indicatorIv) {
        switch (m.getStatus()) {
            case SEALED:
                switch (m.getType()) {
                    case VIDEO:
                    case IMAGE:
                        indicatorIv.setImageResource(R.drawable.ic_done_white);
                        break;
                    case TEXT:
                    case FILE:
                        indicatorIv.setImageResource(R.drawable.ic_done);
                        break;
                }
                break;
            case DELIVERED:
                switch (m.getType()) {
                    case VIDEO:
                    case IMAGE:
                        indicatorIv.setImageResource(R.drawable.ic_done_all_white);
                        break;
                    case TEXT:
                    case FILE:
                        indicatorIv.setImageResource(R.drawable.ic_done_all);
                }
                break;
            case SIGNED:
            case PENDING:
                // A transparent ColorDrawable clears the icon while the ImageView keeps its place
                // in the layout.
                indicatorIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.getContext(),
                        android.R.color.transparent)));
        }
    }

    /**
     * Looks up every view that some message layout may contain. findViewById returns null for ids
     * a layout lacks, so which fields are set depends on the inflated layout, and helpers
     * null-check the optional ones.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {

        final TextView mUserNameTv;

        /**
         * mCardView, mTimeTv and mStatusIndicatorIv are not final because each subclass looks them
         * up under its own layout-specific ids after this constructor runs.
         */
        View mCardView;

        TextView mTimeTv;

        final View mUserHeaderView;
        final View mDoneMarksView;

        final TextView mForwardedNameTv;

        final View mForwardView;

        final View mUserHeader;

        final TextView mSectionTv;

        ImageView mStatusIndicatorIv;

        final View mMessageHeader;

        final IconicsImageView mForwardIv;

        final ImageView mForwardBg;

        final ImageView mUserIv;

        final View mUnreadView;
        final View mForwardedFromTv;
        final TextView mDoneMarksTv;

        View mQuotedView;

        BaseViewHolder(View itemView) {
            super(itemView);

            mDoneMarksView = itemView.findViewById(R.id.message_done_mark);
            mDoneMarksTv = itemView.findViewById(R.id.message_done_mark_tv);
            mUserNameTv = itemView.findViewById(R.id.username_tv);
            mUserIv = itemView.findViewById(R.id.user_iv);
            mForwardedFromTv = itemView.findViewById(R.id.forwarded_from_tv);
            mForwardedNameTv = itemView.findViewById(R.id.forwarded_from_user_tv);
            mForwardView = itemView.findViewById(R.id.forward_rl);
            mUserHeader = itemView.findViewById(R.id.header);
            mUserHeaderView = itemView.findViewById(R.id.header_rl);
            mUnreadView = itemView.findViewById(R.id.message_unread_mark);
            mSectionTv = itemView.findViewById(R.id.section_tv);
            mMessageHeader = itemView.findViewById(R.id.message_header);
            mForwardIv = itemView.findViewById(R.id.forward_iv);
            mForwardBg = itemView.findViewById(R.id.forward_bg);
            mQuotedView = itemView.findViewById(R.id.quoted_preview);
        }
    }

    /**
     * Own text row: the status icon is looked up only here and in the other own-message holders,
     * so incoming holders keep it null.
     */
    public static class TextSelfViewHolder extends TextViewHolder {

        TextSelfViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.message_right_card);
            mTimeTv = itemView.findViewById(R.id.message_right_time_tv);
            mStatusIndicatorIv = itemView.findViewById(R.id.message_right_indicator_iv);
        }
    }

    /**
     * Incoming text row: no status indicator is looked up, so mStatusIndicatorIv stays null for
     * it.
     */
    public static class TextOtherWithHeaderViewHolder extends TextViewHolder {

        TextOtherWithHeaderViewHolder(View itemView) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.message_left_time_tv);
            mCardView = itemView.findViewById(R.id.message_left_card);
        }
    }

    /**
     * Own image row: mImageLayout is the tappable area that setImageLayout wires to the media
     * click listener.
     */
    public static class ImageSelfViewHolder extends MediaViewHolder {

        public final ImageView mImageView;
        final View mImageLayout;

        ImageSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_right_iv);
            mCardView = itemView.findViewById(R.id.image_right_card);
            mTimeTv = itemView.findViewById(R.id.image_right_time_tv);
            mStatusIndicatorIv = itemView.findViewById(R.id.image_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.image_right_iv_layout);

            mStatusIndicatorIv = itemView.findViewById(R.id.image_right_indicator_iv);
        }
    }

    /**
     * Incoming image row; like other incoming holders it has no status indicator.
     */
    public static class ImageOtherViewHolder extends MediaViewHolder {

        public final ImageView mImageView;

        final View mImageLayout;


        ImageOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.image_left_time_tv);
            mImageView = itemView.findViewById(R.id.image_left_iv);
            mCardView = itemView.findViewById(R.id.image_left_card);
            mImageLayout = itemView.findViewById(R.id.image_left_iv_layout);

        }
    }

    /**
     * Own video row: the preview image and its tappable layout come from the right-aligned video
     * layout.
     */
    public static class VideoSelfViewHolder extends MediaViewHolder {

        public final ImageView mImageView;

        final View mImageLayout;

        VideoSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.video_right_iv);
            mCardView = itemView.findViewById(R.id.video_right_card);
            mTimeTv = itemView.findViewById(R.id.video_right_time_tv);
            mStatusIndicatorIv = itemView.findViewById(R.id.video_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.video_right_iv_layout);

        }
    }

    /**
     * Incoming video row; uses the left-aligned video ids and has no status indicator.
     */
    public static class VideoOtherViewHolder extends MediaViewHolder {

        public final ImageView mImageView;

        final View mImageLayout;

        VideoOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.video_left_time_tv);
            mImageView = itemView.findViewById(R.id.video_left_iv);
            mCardView = itemView.findViewById(R.id.video_left_card);
            mImageLayout = itemView.findViewById(R.id.video_left_iv_layout);

        }
    }

    /**
     * Admin rows keep the whole item view and one text view; they extend BaseViewHolder so
     * setSectionView can show a date above them.
     */
    public static class TextAdminViewHolder extends BaseViewHolder {
        final View mView;
        public final TextView mMessageTv;

        TextAdminViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mCardView = itemView.findViewById(R.id.card_view);
            mMessageTv = itemView.findViewById(R.id.messenger_tv);
        }
    }

    /**
     * Extends plain RecyclerView.ViewHolder, so it has none of the BaseViewHolder fields used by
     * the shared helpers.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        public final TextView mMessageTv;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mMessageTv = itemView.findViewById(R.id.messenger_header_tv);
        }
    }

    /**
     * Holds only the inflated typing layout; onBindViewHolder has no case for it and skips the
     * section view for it at position 0.
     */
    static class TypingViewHolder extends RecyclerView.ViewHolder {

        final View mView;

        TypingViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
    }

    /**
     * Used for both audio directions; the player view and an image view come from ids shared by
     * the two audio layouts.
     */
    public static class AudioViewHolder extends MediaViewHolder {

        public final AudioSenseiPlayerView mAudioView;

        public final View mImageIv;

        AudioViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.card);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mStatusIndicatorIv = itemView.findViewById(R.id.indicator_iv);
            mAudioView = itemView.findViewById(R.id.audio_view);
            mImageIv = itemView.findViewById(R.id.image_iv);
        }
    }

    /**
     * Own file row: the icon view is an IconicsImageView so setFileImage can set a typed icon, and
     * mTextTv holds the file text.
     */
    public static class FileSelfViewHolder extends MediaViewHolder {

        public final IconicsImageView mImageView;

        public final TextView mTextTv;

        final View mImageLayout;

        FileSelfViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.file_right_iv);
            mTextTv = itemView.findViewById(R.id.file_right_tv);
            mCardView = itemView.findViewById(R.id.file_right_card);
            mTimeTv = itemView.findViewById(R.id.file_right_time_tv);
            mStatusIndicatorIv = itemView.findViewById(R.id.file_right_indicator_iv);
            mImageLayout = itemView.findViewById(R.id.file_right_iv_layout);

        }
    }

    /**
     * Incoming file row, laid out like the own one under left-aligned ids and without a status
     * indicator.
     */
    public static class FileOtherViewHolder extends MediaViewHolder {

        public final TextView mTextTv;

        public final IconicsImageView mImageView;

        final View mImageLayout;

        FileOtherViewHolder(View itemView) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.file_left_time_tv);
            mImageView = itemView.findViewById(R.id.file_left_iv);
            mTextTv = itemView.findViewById(R.id.file_left_tv);
            mCardView = itemView.findViewById(R.id.file_left_card);
            mImageLayout = itemView.findViewById(R.id.file_left_iv_layout);

        }
    }

    /**
     * Adds the progress bar, download button and caption shared by image, video, file and audio
     * rows. setDownloadVisibility and the payload bind path toggle the first two.
     */
    public static class MediaViewHolder extends BaseViewHolder {

        public final ProgressBar mProgressBar;
        final View mDownloadView;
        final ImageView mDownloadIv;
        final EmojiPaddingLastLineTextView mCaptionTv;

        MediaViewHolder(View itemView) {
            super(itemView);

            mProgressBar = (itemView.findViewById(R.id.progressbar));
            mDownloadView = itemView.findViewById(R.id.download_layout);
            mDownloadIv = itemView.findViewById(R.id.download_iv);
            mCaptionTv = itemView.findViewById(R.id.text_tv);
        }
    }

    /**
     * The rich-link children are looked up inside mRichLinkPreview, so every text layout must
     * contain the preview view, or construction fails.
     */
    static class TextViewHolder extends BaseViewHolder {

        final EmojiPaddingLastLineTextView mMessageTv;
        final TextView mRichLinkTitle;
        final TextView mRichLinkDescription;
        final TextView mRichLinkUrl;
        final ImageView mRichLinkImage;
        final View mRichLinkPreview;

        TextViewHolder(View itemView) {
            super(itemView);

            mRichLinkPreview = itemView.findViewById(R.id.messenger_rich_link_preview);
            mRichLinkTitle = mRichLinkPreview.findViewById(R.id.rich_link_title);
            mRichLinkDescription = mRichLinkPreview.findViewById(R.id.rich_link_desp);
            mRichLinkUrl = mRichLinkPreview.findViewById(R.id.rich_link_url);
            mRichLinkImage = mRichLinkPreview.findViewById(R.id.rich_link_image);
            mMessageTv = itemView.findViewById(R.id.message_text_tv);
        }
    }

    /**
     * Sizes emojis first, then sets the escaped text, then appends the separator and time in
     * transparent colour. That tail takes room at the end of the last line without being visible.
     */
    void setMessageTv(TextViewHolder holder, TextMessage message, String separator) {

        EmojiInformation emojiInformation = EmojiUtils.emojiInformation(message.getText());
        checkEmojis(emojiInformation, holder);

        // Escaping first and then turning newlines into <br> shows typed markup literally while
        // keeping line breaks. Example: "a<b>" followed by a newline and "c" becomes
        // "a&lt;b&gt;<br>c" and displays as "a<b>" over "c".
        holder.mMessageTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText()).replace("\n", "<br>")));

        Spannable newLine = new SpannableString(separator + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        newLine.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(),
                android.R.color.transparent)), 0, newLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMessageTv.append(newLine);

        // A new movement method is set on each bind; click and long-click are then disabled on the
        // text view itself.
        holder.mMessageTv.setMovementMethod(new PkMovementMethod());
        holder.mMessageTv.setClickable(false);
        holder.mMessageTv.setLongClickable(false);
    }

    /**
     * Tags the media area with message and sender ids and attaches the shared media click
     * listener, which reads those tags.
     */
    void setImageLayout(View v, MediaMessage mediaMessage) {
        v.setTag(R.string.tag_msg_id, mediaMessage.getId());
        v.setTag(R.string.tag_msg_user_id, mediaMessage.getUserId());
        v.setOnClickListener(mOnMediaClickListener);
    }

    /**
     * Uses only the first link in the text. The preview is hidden first so a recycled holder does
     * not keep an old preview, and it is shown only once cached metadata with a non-empty URL
     * exists.
     */
    void setRichLinkPreview(int position, TextViewHolder baseViewHolder) {

        String url = CommMessageHelper.extractFirstLink(mMessages.get(position).getText());

        baseViewHolder.mRichLinkPreview.setVisibility(View.GONE);

        if (url == null) {
            baseViewHolder.mRichLinkPreview.setVisibility(View.GONE);
            return;
        } else {
            MetaData metaData = mRichLinkMeta.get(url);
            if (metaData == null) {
                baseViewHolder.mRichLinkPreview.setVisibility(View.GONE);
                RichPreview richPreview = new RichPreview();
                // On a cache miss a fetch starts with the current position. Its callback stores
                // the result under the URL it returns and rebinds that position, and the rebind
                // then takes the cached branch.
                richPreview.getPreview(new ResponseListener() {
                    @Override
                    public void onData(MetaData metaData, String urlId, int pos) {
                        mRichLinkMeta.put(urlId, metaData);
                        notifyItemChanged(pos);
                    }

                    // A failed fetch stores nothing, so the preview stays hidden and the next bind
                    // of the row tries again.
                    @Override
                    public void onError(Exception e, int pos) {
                    }
                }, url, position);
            } else {
                if (metaData.getUrl() != null && metaData.getUrl().length() != 0) {
                    baseViewHolder.mRichLinkPreview.setVisibility(View.VISIBLE);
                    baseViewHolder.mRichLinkTitle.setText(metaData.getTitle());
                    baseViewHolder.mRichLinkDescription.setText(metaData.getDescription());
                    baseViewHolder.mRichLinkUrl.setText(metaData.getUrl());

                    GlideApp.with(MyApplication.getContext()).load(metaData.getImageurl())
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .into(baseViewHolder.mRichLinkImage);

                    baseViewHolder.mRichLinkPreview.setTag(url);
                    baseViewHolder.mRichLinkPreview.setOnClickListener(view -> {
                        String urlPush = (String) view.getTag();
                        if (!urlPush.startsWith("http://") && !urlPush.startsWith("https://")) {
                            urlPush = "http://" + urlPush;
                        }

                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPush));
                        // The activity is started from the application context, which Android
                        // requires to carry FLAG_ACTIVITY_NEW_TASK.
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getContext().startActivity(in);
                    });
                } else {
                    baseViewHolder.mRichLinkPreview.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }

    /**
     * Looks up the users who set done marks and lists their names after the done_from string.
     * Empty marks, or no matching users in the database, hide the view.
     */
    protected void setDoneMarks(CommMessage msg, BaseViewHolder baseViewHolder) {
        if (msg.getDoneMarks() != null && msg.getDoneMarks().size() != 0) {
            List<String> userIds = new ArrayList<>();

            for (DoneMark doneMark : msg.getDoneMarks()) {
                userIds.add(doneMark.getUserId());
            }

            List<User> users = DbManager.getInstance().getUsers(userIds);
            if (users == null || users.size() == 0) {
                baseViewHolder.mDoneMarksView.setVisibility(View.GONE);
                return;
            }

            StringBuilder names = new StringBuilder();

            names.append(MyApplication.getContext().getString(R.string.done_from)).append(" ");

            // All names but the last get a trailing comma and space, and the last is appended
            // bare. Example: two users give "done_from first, second", and one user gives just
            // "done_from first".
            for (int i = 0, s = users.size(); i < s - 1; i++) {
                names.append(users.get(i).getName()).append(", ");
            }

            names.append(users.get(users.size() - 1).getName());

            baseViewHolder.mDoneMarksTv.setText(names.toString());
            baseViewHolder.mDoneMarksView.setVisibility(View.VISIBLE);
        } else {
            baseViewHolder.mDoneMarksView.setVisibility(View.GONE);
        }
    }

    /**
     * A PENDING message older than 5000 ms, or a media message whose transfer failed, gets a red
     * exclamation that calls the forward listener with its id. Any other non-text message gets a
     * share icon on a dark overlay. Text messages hide the button, and layouts without it are
     * skipped.
     */
    void setForwardView(CommMessage commMessage, BaseViewHolder baseViewHolder, boolean chatIsAccessible) {
        if (baseViewHolder.mForwardView != null) {
            if (commMessage.getStatus() == MessageStatus.PENDING &&
                    (commMessage.getTimestamp() / 1000L + 5000L
                            < System.currentTimeMillis() ||
                            commMessage instanceof MediaMessage &&
                                    ((MediaMessage) commMessage).getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED)) {
                baseViewHolder.mForwardView.setVisibility(View.VISIBLE);
                baseViewHolder.mForwardView.setTag(R.string.tag_msg_id, commMessage.getId());
                baseViewHolder.mForwardView.setOnClickListener(mOnForwardClickListener);

                baseViewHolder.mForwardIv.setIcon(new IconicsDrawable(MyApplication.getContext())
                        .icon(FontAwesome.Icon.faw_exclamation)
                        .color(IconicsColor.colorRes(R.color.white))
                        .size(IconicsSize.dp(17)));
                baseViewHolder.mForwardBg.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.getContext(),
                        R.color.red)));
            } else if (commMessage.getType() == MessageType.VIDEO ||
                    commMessage.getType() != MessageType.TEXT) {
                baseViewHolder.mForwardView.setVisibility(View.VISIBLE);
                baseViewHolder.mForwardView.setTag(R.string.tag_msg_id, commMessage.getId());
                baseViewHolder.mForwardView.setOnClickListener(mOnForwardClickListener);

                baseViewHolder.mForwardIv.setIcon(new IconicsDrawable(MyApplication.getContext())
                        .icon(FontAwesome.Icon.faw_share)
                        .color(IconicsColor.colorRes(R.color.white))
                        .size(IconicsSize.dp(17)));
                baseViewHolder.mForwardBg.setImageDrawable(new ColorDrawable(ContextCompat.getColor(
                        MyApplication.getContext(), R.color.black_image_overlay)));
            } else {
                baseViewHolder.mForwardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the "forwarded from" label and the username found for the given id, or hides both for
     * null. The returned flag is meant for setMessageHeaderView.
     */
    boolean setForwardedFrom(String forwardedFrom, BaseViewHolder baseViewHolder) {

        boolean forwardedFromVisible = false;

        if (forwardedFrom == null) {
            baseViewHolder.mForwardedNameTv.setVisibility(View.GONE);
            baseViewHolder.mForwardedFromTv.setVisibility(View.GONE);
        } else {
            forwardedFromVisible = true;
            baseViewHolder.mForwardedNameTv.setVisibility(View.VISIBLE);
            baseViewHolder.mForwardedFromTv.setVisibility(View.VISIBLE);
            baseViewHolder.mForwardedNameTv.setText(UsersHelper.getUsername(forwardedFrom));
        }

        return forwardedFromVisible;
    }

    /**
     * The outer header shows when any of the three parts is visible. The inner user header shows
     * for the sender or forwarded label, and the avatar and name inside it show only for the
     * sender. When none is visible the quote view is hidden as well; otherwise setQuotedView
     * decides it.
     */
    void setMessageHeaderView(boolean userVisible,
                              boolean forwardedFromVisible, boolean quotedVisible, BaseViewHolder baseViewHolder) {
        if (baseViewHolder != null) {
            if (userVisible || forwardedFromVisible || quotedVisible) {
                if (baseViewHolder.mUserHeader != null) {
                    baseViewHolder.mUserHeader.setVisibility(View.VISIBLE);
                }
                if (userVisible || forwardedFromVisible) {
                    baseViewHolder.mUserHeaderView.setVisibility(View.VISIBLE);

                    if (userVisible) {
                        baseViewHolder.mUserIv.setVisibility(View.VISIBLE);
                        baseViewHolder.mUserNameTv.setVisibility(View.VISIBLE);
                    } else {
                        if (baseViewHolder.mUserIv != null) {
                            baseViewHolder.mUserIv.setVisibility(View.GONE);
                        }
                        if (baseViewHolder.mUserNameTv != null) {
                            baseViewHolder.mUserNameTv.setVisibility(View.GONE);
                        }
                    }
                } else {
                    baseViewHolder.mUserHeaderView.setVisibility(View.GONE);
                }
            } else {
                if (baseViewHolder.mUserHeader != null) {
                    baseViewHolder.mUserHeader.setVisibility(View.GONE);
                }
                baseViewHolder.mUserHeaderView.setVisibility(View.GONE);
                baseViewHolder.mQuotedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the caption for null or empty text; otherwise fills it through setCaptionTv with the
     * self separator.
     */
    void setCaption(MediaViewHolder baseViewHolder, MediaMessage message) {
        if (message.getText() == null || message.getText().length() == 0) {
            baseViewHolder.mCaptionTv.setVisibility(View.GONE);
        } else {
            baseViewHolder.mCaptionTv.setVisibility(View.VISIBLE);
            setCaptionTv(baseViewHolder, message, TIME_SELF_SEPARATOR);
        }
    }

    /**
     * Same escaping and newline handling as setMessageTv, but nothing is appended after the
     * caption text.
     */
    void setCaptionTv(MediaViewHolder holder, MediaMessage message, String separator) {

        holder.mCaptionTv.setText(Html.fromHtml(TextUtils.htmlEncode(message.getText()).replace("\n", "<br>")));

        holder.mCaptionTv.setMovementMethod(new PkMovementMethod());
        holder.mCaptionTv.setClickable(false);
        holder.mCaptionTv.setLongClickable(false);
    }

    /**
     * A null id hides the quote. An id not found in the database shows a "not available" text with
     * the name, image and play overlay hidden. Otherwise the quoted sender's name and a
     * type-specific preview are filled in.
     */
    void setQuotedView(BaseViewHolder baseViewHolder, String itemId) {
        if (itemId == null) {
            baseViewHolder.mQuotedView.setVisibility(View.GONE);
        } else {
            CommMessage commMessage = DbChatsManager.getMessage(itemId);
            if (commMessage == null) {
                baseViewHolder.mQuotedView.setVisibility(View.VISIBLE);
                baseViewHolder.mQuotedView.findViewById(R.id.quoted_cancel_iv).setVisibility(View.GONE);
                baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                ((TextView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_text_tv)).setText(
                        MyApplication.getContext().getString(R.string.quoted_messasge_not_available));
                baseViewHolder.mQuotedView.findViewById(R.id.quoted_username_tv).setVisibility(View.GONE);
                baseViewHolder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                baseViewHolder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);

                return;
            }

            baseViewHolder.mQuotedView.setVisibility(View.VISIBLE);
            baseViewHolder.mQuotedView.findViewById(R.id.quoted_username_tv).setVisibility(View.VISIBLE);
            baseViewHolder.mQuotedView.findViewById(R.id.quoted_cancel_iv).setVisibility(View.GONE);
            ((TextView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_username_tv))
                    .setText(commMessage.getDisplayName());
            MediaMessage mediaMessage;
            String quotedText = null;
            // TEXT quotes show plain text only. IMAGE and VIDEO fall back to a generated text when
            // there is no caption and show a thumbnail, with a play overlay only for video. FILE
            // hides the image.
            switch (commMessage.getType()) {
                case TEXT:
                    quotedText = commMessage.getText();
                    baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                    baseViewHolder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                    baseViewHolder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                    break;
                case IMAGE:
                case VIDEO:
                    quotedText = commMessage.getText();
                    if (quotedText == null || quotedText.length() == 0) {
                        quotedText = CommMessageHelper.getTextRepresentation(null, commMessage);
                    }
                    mediaMessage = (MediaMessage) commMessage;

                    // The local file is loaded first. The status switch below may then replace it
                    // with the remote URL, with the placeholder on failure, or with the same local
                    // path; upload states keep this first load.
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into((ImageView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv));
                    baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.VISIBLE);

                    if (commMessage.getType() == MessageType.VIDEO) {
                        baseViewHolder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.VISIBLE);
                        baseViewHolder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.VISIBLE);
                    } else {
                        baseViewHolder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                        baseViewHolder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                    }

                    switch (mediaMessage.getDownloadStatus()) {
                        case NOT_DOWNLOADED:
                        case DOWNLOADING: {
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(mediaMessage.getMediaSrc(), commMessage.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into((ImageView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv));
                            break;
                        }
                        case TRANSMISSION_FAILED:
                            ((ImageView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv))
                                    .setImageResource(R.drawable.uplink_image_placeholder);
                            break;
                        case DOWNLOADED: {
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into((ImageView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv));
                            break;
                        }
                    }
                    break;
                case FILE:
                    quotedText = commMessage.getText();
                    if (quotedText == null || quotedText.length() == 0) {
                        if (commMessage instanceof MediaMessage && MediaUtils.isAudioFile(
                                (mediaMessage = (MediaMessage) commMessage).getMediaSrc())) {
                            // With no caption, a file quote shows an emoji made from a fixed code
                            // point plus the file name; audio files and other files use different
                            // code points.
                            quotedText = CommMessageHelper.getEmojiByUnicode(0x1F399) + " " +
                                    mediaMessage.getMediaSrc();
                        } else {
                            quotedText = CommMessageHelper.getEmojiByUnicode(0x1F4C4) + " " +
                                    ((MediaMessage) commMessage).getMediaSrc();
                        }
                    }
                    baseViewHolder.mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                    baseViewHolder.mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                    baseViewHolder.mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
                    break;
            }
            if (quotedText != null) {
                ((TextView) baseViewHolder.mQuotedView.findViewById(R.id.quoted_text_tv))
                        .setText(quotedText);
            }
            // The quoted message's id goes on the card so the quote click listener can find which
            // message was quoted.
            baseViewHolder.mQuotedView.findViewById(R.id.quoted_card).setTag(commMessage.getId());
            baseViewHolder.mQuotedView.findViewById(R.id.quoted_card).setOnClickListener(mOnQuoteClickListener);

            // When the list does not contain the quoted message, older messages are loaded from
            // the database, from the oldest one shown back to the quoted timestamp, and added
            // through the subclass's addOlderMessages.
            if (!mMessages.contains(commMessage)) {
                addOlderMessages(DbChatsManager.getMessagesUntil(commMessage.getTopic(), getOldestTimestamp(), commMessage.getTimestamp()));
            }
        }
    }

    /**
     * Updates the progress in memory for the first matching non-text, non-admin row and rebinds it
     * with a payload, so only the partial bind path runs and the progress bar moves without a full
     * rebind.
     */
    public void updateDownloadProgress(String messageId, int progress) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(messageId) &&
                    mMessages.get(i).getType() != MessageType.TEXT &&
                    mMessages.get(i).getType() != MessageType.ADMIN) {
                mMessages.get(i).setDownloadProgress(progress);
                notifyItemChanged(i, "download progress");
                break;
            }
        }
    }

    /**
     * The "updateOnResume" payload makes each media row reload its record from the database in the
     * partial bind path before its download views are set.
     */
    public void updateAllDownloadProgresses() {
        notifyItemRangeChanged(0, mMessages.size(), "updateOnResume");
    }

    /**
     * Subclasses that play audio can override this; here the call has no effect.
     */
    public void setAudioTarget(String topic) {
        // no-op by default
    }

    /**
     * Records the timestamp of the newly reported position only when it differs from the last one,
     * so repeated reports of one position cause no lookup.
     */
    public void onSectionHeaderChanged(int position, int item) {
        if (mLastVisibleItem != position) {
            mLastVisibleItem = position;
            mSectionTimestamp = mMessages.get(position).getTimestamp();
        }
    }

    /**
     * Only messages stored as NOT_DOWNLOADED or TRANSMISSION_FAILED start a download. Without the
     * storage write permission a snackbar message is broadcast and nothing changes.
     */
    public void setMediaDownloading(final String itemId) {
        MediaMessage msg = (MediaMessage) DbChatsManager.getMessage(itemId);

        if (msg.getDownloadStatus() != MediaDownloadStatus.TRANSMISSION_FAILED &&
                msg.getDownloadStatus() != MediaDownloadStatus.NOT_DOWNLOADED) {
            return;
        }

        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
            return;
        }

        // Only the in-memory copy is set to DOWNLOADING before the download starts, so the row
        // shows progress at once; the stored record is left to MediaManager.
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(msg.getId())) {
                ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                notifyItemChanged(i);
                break;
            }
        }
        MediaManager.getInstance().downloadChatMedia(msg.getMediaSrc(), msg.getId(), msg.getTopic(), true);
    }


    /**
     * Retries only messages stored as TRANSMISSION_FAILED. The row in memory is set to UPLOADING
     * and rebound, then MediaManager resends the record loaded from the database.
     */
    protected void setMediaUploading(final String itemId) {
        MediaMessage msg = (MediaMessage) DbChatsManager.getMessage(itemId);

        if (msg.getDownloadStatus() != MediaDownloadStatus.TRANSMISSION_FAILED) {
            return;
        }

        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(msg.getId())) {
                ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.UPLOADING);
                notifyItemChanged(i);
                break;
            }
        }
        MediaManager.getInstance().sendMediaMessage(msg, null);
    }

    /**
     * The first int applies to the progress bar and the second to the download button; both take
     * View visibility constants.
     */
    void setDownloadVisibility(MediaViewHolder mediaHolder, int progressVisible, int downloadVisible) {
        mediaHolder.mProgressBar.setVisibility(progressVisible);
        mediaHolder.mDownloadView.setVisibility(downloadVisible);
    }

    /**
     * Because index 0 is newest, i - 1 is the message sent right after the given one. Example:
     * [audio2, audio1] with audio1's id matches at i = 1 and checks audio2, giving true. The loop
     * starts at 1 because the newest message has nothing after it.
     */
    public boolean isNextAudio(String id) {
        for (int i = 1; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equalsIgnoreCase(id)) {
                return mMessages.get(i-1).getType() == MessageType.FILE &&
                        MediaUtils.isAudioFile(((MediaMessage)mMessages.get(i-1)).getMediaSrc());
            }
        }

        return false;
    }

    /**
     * Case-insensitive id search returning the first matching index, or -1 when no row matches.
     */
    public int getItemPosition(String id) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equalsIgnoreCase(id)) {
                return i;
            }
        }

        return -1;
    }
}
