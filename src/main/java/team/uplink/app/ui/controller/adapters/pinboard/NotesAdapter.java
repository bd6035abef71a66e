/*
 * Shows pinboard notes in a list, choosing a layout for each note from its message type and
 * author. The user's own text notes use the right-hand layout. Text notes from others use a
 * left-hand layout with avatar and name. Admin notes use the admin layout. The adapter owns its
 * note list, which starts empty and changes through update, updateNote and deleteNote, and each of
 * these sends the matching RecyclerView notification. Card taps go to the card listener. Long
 * presses are resolved through the note id stored on the card to the Note passed to the long-click
 * listener.
 */
package team.uplink.app.ui.controller.adapters.pinboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView;

public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {

    // messages self numbers
    private static final int TYPE_TEXT_SELF = 0;

    // messages other numbers
    private static final int TYPE_TEXT_OTHER = TYPE_TEXT_SELF + 1;
    /**
     * The chain gives TYPE_TEXT_OTHER 1, this constant 10 and TYPE_ADMIN 43, which keeps every
     * code distinct from TYPE_HEADER's 42 so the switch cases stay unique.
     */
    private static final int TYPE_TEXT_OTHER_WITH_HEADER = TYPE_TEXT_OTHER + 9;

    // admin messages numbers
    private static final int TYPE_ADMIN = TYPE_TEXT_OTHER_WITH_HEADER + 33;

    // position right after the last note
    private static final int TYPE_HEADER = 42;

    private View.OnClickListener mOnMediaClickListener;
    private View.OnClickListener mOnCardClickListener;
    private NotesActivity.OnNoteClickListener mLongClickedOnMessageListener;

    /**
     * Starts empty, and getNotes returns this same list, so callers that change it directly send
     * no notifications.
     */
    private List<Note> mNotes;

    public NotesAdapter(View.OnClickListener viewOnClickListener, View.OnClickListener cardOnClickListener,
                        NotesActivity.OnNoteClickListener onLongClickedOnMessageListener) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getContext().getSystemService("layout_inflater");
        mNotes = new ArrayList<>();

        this.mOnMediaClickListener = viewOnClickListener;
        this.mOnCardClickListener = cardOnClickListener;
        this.mLongClickedOnMessageListener = onLongClickedOnMessageListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View view;

        // TYPE_TEXT_OTHER, TYPE_HEADER and any unknown code fall through to the right-hand self
        // layout.
        switch (viewType) {
            case TYPE_TEXT_OTHER_WITH_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_message_left_with_header, parent, false);
                return new TextOtherWithHeaderViewHolder(view);
            case TYPE_ADMIN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_admin, parent, false);
                return new TextAdminViewHolder(view);
            case TYPE_TEXT_SELF:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_message_right, parent, false);
                return new TextSelfViewHolder(view);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // A view type without a case here, such as TYPE_HEADER, leaves the holder unbound.
        switch (viewType) {
            case TYPE_TEXT_OTHER_WITH_HEADER:
                setTextOtherWithHeaderView((TextOtherWithHeaderViewHolder) holder, position, mNotes.get(position));
                break;
            case TYPE_ADMIN:
                setTextAdminView((TextAdminViewHolder) holder, mNotes.get(position).getMsg().getText());
                break;
            case TYPE_TEXT_SELF:
                setTextSelfView((TextSelfViewHolder) holder, position, mNotes.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size, one past the last note, is reported as TYPE_HEADER.
        if (position == mNotes.size())
            return TYPE_HEADER;

        switch (mNotes.get(position).getMsg().getType()) {
            case TEXT:
                // Text notes are split by author: the current user's id gives the self layout, any
                // other id gives the left layout with a header.
                if (MyUserManager.getInstance().isMyUserId(mNotes.get(position).getUserId()))
                    return TYPE_TEXT_SELF;
                else
                    return TYPE_TEXT_OTHER_WITH_HEADER;
            case ADMIN:
                return TYPE_ADMIN;
            // Message types other than TEXT and ADMIN use the self layout whatever their author.
            default:
                return TYPE_TEXT_SELF;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    public Note getNote(int position) {
        return mNotes.get(position);
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public int update(List<Note> notes) {
        // A null list leaves the current notes unchanged and returns 0.
        if (notes != null) {
            // The old size is captured before clearing so the removal notification covers the old
            // range; for example, 5 old and 3 new notes give removal of 0 to 4, insertion of 0 to
            // 2 and a return of 3.
            int size = mNotes.size();

            mNotes.clear();
            mNotes.addAll(notes);

            notifyItemRangeRemoved(0, size);

            // An empty new list sends only the removal notification.
            if (notes.size() > 0) {
                notifyItemRangeInserted(0, notes.size());
            }

            return notes.size();
        }
        return 0;
    }

    public void updateNote(Note note) {
        // Notes are matched by id; only the first match is replaced and rebound, and a note with
        // no match is ignored.
        for (int i = 0; i < mNotes.size(); ++i) {
            if (mNotes.get(i).getId().equals(note.getId())) {
                mNotes.set(i, note);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void deleteNote(String noteId) {
        // Only the first note with this id is removed; an unknown id changes nothing.
        for (int i = 0; i < mNotes.size(); ++i) {
            if (mNotes.get(i).getId().equals(noteId)) {
                mNotes.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void deleteNote(int position) {
        // Positions outside 0 to size minus one are ignored instead of throwing.
        if (position >= 0 && position < mNotes.size()) {
            mNotes.remove(position);
            notifyItemRemoved(position);
        }
    }

    private void setTextSelfView(TextSelfViewHolder holder, int position, Note note) {
        holder.mMessageTv.setText(note.getMsg().getText());

        // The creation time is shown relative to now, and the expiration timestamp is read as
        // microseconds and formatted into the expires_at string.
        holder.mTimeTv.setText(DateHelper.getRelativeDateString(note.getTimestamp()));
        holder.mExpirationTimeTv.setText(String.format(MyApplication.getContext()
                .getString(R.string.expires_at), DateHelper.getDayFormattedFromMicros(note.getExpirationTimestamp())));

        // The note id and user id are stored under resource-id keys so the card and long-click
        // listeners can tell which note was touched.
        holder.mCardView.setTag(R.string.tag_msg_id, note.getId());
        holder.mCardView.setTag(R.string.tag_msg_user_id, note.getUserId());
        holder.mCardView.setOnClickListener(mOnCardClickListener);
        holder.mCardView.setOnLongClickListener(this);
    }

    private void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, Note note) {
        holder.mMessageTv.setText(note.getMsg().getText());

        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mNotes.get(position).getUserId()))
                .signature(new ObjectKey(mNotes.get(position).getUserId() + mNotes.get(position).getUserImgTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(holder.mUserIv);

        holder.mUserNameTv.setText(note.getDisplayName());

        holder.mTimeTv.setText(DateHelper.getRelativeDateString(note.getTimestamp()));

        holder.mExpirationTimeTv.setText(String.format(MyApplication.getContext()
                .getString(R.string.expires_at), DateHelper.getDayFormattedFromMicros(note.getExpirationTimestamp())));

        holder.mCardView.setTag(R.string.tag_msg_id, note.getId());
        holder.mCardView.setTag(R.string.tag_msg_user_id, note.getUserId());
        holder.mCardView.setOnClickListener(mOnCardClickListener);
        holder.mCardView.setOnLongClickListener(this);
    }

    private void setTextAdminView(TextAdminViewHolder holder, String text) {
        holder.mMessageTv.setText(text);
    }

    @Override
    public boolean onLongClick(View v) {
        // The note is found by the id stored on the card rather than by position, so a removal or
        // insertion since binding does not pick the wrong note.
        String id = (String) v.getTag(R.string.tag_msg_id);

        for (Note note : mNotes) {
            if (note.getId().equals(id)) {
                mLongClickedOnMessageListener.onClick(note);
                break;
            }
        }
        // The long press is always consumed, even when no note matches the id and the listener is
        // not called.
        return true;
    }

    /**
     * Binds the right-hand layout for the user's own notes: text, card, creation time and
     * expiration time.
     */
    public static class TextSelfViewHolder extends RecyclerView.ViewHolder {

        public EmojiPaddingLastLineTextView mMessageTv;
        public View mCardView;
        public TextView mTimeTv;
        public TextView mExpirationTimeTv;

        public TextSelfViewHolder(View itemView) {
            super(itemView);

            this.mMessageTv = itemView.findViewById(R.id.message_text_tv);
            this.mCardView = itemView.findViewById(R.id.message_right_card);
            this.mExpirationTimeTv = itemView.findViewById(R.id.message_right_expiration_time_tv);
            this.mTimeTv = itemView.findViewById(R.id.message_time_tv);
        }
    }

    public static class TextOtherViewHolder extends RecyclerView.ViewHolder {

        public EmojiPaddingLastLineTextView mMessageTv;
        public View mCardView;

        public TextOtherViewHolder(View itemView) {
            super(itemView);

            this.mMessageTv = itemView.findViewById(R.id.message_text_tv);
            this.mCardView = itemView.findViewById(R.id.message_left_card);
        }
    }

    /**
     * Binds the left-hand layout for other users' notes, which adds the author's name and avatar
     * to the text, card and time views.
     */
    public static class TextOtherWithHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView mUserNameTv;
        public ImageView mUserIv;
        public EmojiPaddingLastLineTextView mMessageTv;
        public View mCardView;
        public TextView mTimeTv;
        public TextView mExpirationTimeTv;

        public TextOtherWithHeaderViewHolder(View itemView) {
            super(itemView);

            this.mUserNameTv = itemView.findViewById(R.id.message_left_username_tv);
            this.mUserIv = itemView.findViewById(R.id.message_left_user_iv);
            this.mExpirationTimeTv = itemView.findViewById(R.id.message_left_expiration_time_tv);
            this.mMessageTv = itemView.findViewById(R.id.message_text_tv);
            this.mCardView = itemView.findViewById(R.id.message_left_card);
            this.mTimeTv = itemView.findViewById(R.id.message_time_tv);
        }
    }

    /**
     * Admin notes show only their text, with no card, tags or click handling.
     */
    public static class TextAdminViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mMessageTv;

        public TextAdminViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            this.mMessageTv = itemView.findViewById(R.id.messenger_admin_tv);
        }
    }
}
