/*
 * Lists the conversations of one peer group in a RecyclerView, reusing the row holder of
 * ShareToPeerGroupsAdapter. Each PeerGroupEntry pairs a user with a group. The entry whose user id
 * is "all" stands for the whole group: its row is tagged with the peer group id and loads the
 * group picture, while every other row carries its conversation topic and the member's picture.
 * Taps on a row and on its picture go to two separate listeners given by the caller. update swaps
 * the list reference, and updateUser patches the matching entries in place and redraws only those
 * rows.
 */
package team.uplink.app.ui.controller.adapters.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;

/**
 * The members of a peer group an admin sees, one row per member conversation (named after the
 * member, with the member's picture), the overview row ("all") first. A row's tag is the topic
 * to open: the member topic, or the peer group id for the overview; the picture's tag
 * (R.string.group_image_tag) is the member's user id, none for the overview.
 */
public class PeerGroupsAdapter extends RecyclerView.Adapter<ShareToPeerGroupsAdapter.GroupViewHolder> {

    /**
     * User id that marks the overview entry, compared with equals in onBindViewHolder.
     */
    private static final String OVERVIEW_ID = "all";

    private final String mPeerGroupId;
    /**
     * Held by reference, not copied: the caller's list is the one shown, and updateUser changes
     * its entries.
     */
    private List<PeerGroupEntry> mEntries;
    private final View.OnClickListener mOnClickListener;
    private final View.OnClickListener mOnImageClickListener;

    public PeerGroupsAdapter(String peerGroupId, List<PeerGroupEntry> entries, View.OnClickListener onClickListener,
                             View.OnClickListener onImageClickListener) {
        mPeerGroupId = peerGroupId;
        mEntries = entries;
        mOnClickListener = onClickListener;
        mOnImageClickListener = onImageClickListener;
    }

    @NonNull
    @Override
    public ShareToPeerGroupsAdapter.GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShareToPeerGroupsAdapter.GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ShareToPeerGroupsAdapter.GroupViewHolder holder, int position) {
        PeerGroupEntry entry = mEntries.get(position);
        // Decides the row tag, the picture tag and the picture source below.
        boolean overview = OVERVIEW_ID.equals(entry.getUser().getId());

        holder.mTitleTv.setText(entry.getUser().getName());
        String lastMessage = entry.getGroup().getLastMessage();
        holder.mLastMessageTv.setText(lastMessage == null ? "" : lastMessage);
        long timestamp = entry.getGroup().getLastMessageTimestamp();
        // A timestamp of zero or less means there is no message yet and leaves the time blank.
        holder.mTimeTv.setText(timestamp > 0 ? DateHelper.getRelativeDateWithTodayTimeString(timestamp) : "");

        int count = entry.getGroup().getMessageCount();
        if (count > 0) {
            holder.mBadgeTv.setVisibility(View.VISIBLE);
            holder.mBadgeIv.setVisibility(View.VISIBLE);
            // Counts above 99 show the fixed ninety_nine_plus string. For example, 7 shows "7" and
            // 150 shows that string.
            holder.mBadgeTv.setText(count > 99 ? MyApplication.getContext().getString(R.string.ninety_nine_plus) : String.valueOf(count));
        } else {
            holder.mBadgeTv.setVisibility(View.GONE);
            holder.mBadgeIv.setVisibility(View.GONE);
        }
        // The shared layout's type indicator is always hidden in this list.
        holder.mTypeView.setVisibility(View.GONE);

        // The click listener receives this String tag as the topic to open.
        holder.mItemView.setTag(overview ? mPeerGroupId : entry.getDetail().getTopic());
        holder.mItemView.setOnClickListener(mOnClickListener);

        holder.mImageIv.setVisibility(View.VISIBLE);
        // The tag is stored under a key, so it does not clash with other tags. The image listener
        // gets null for the overview row.
        holder.mImageIv.setTag(R.string.group_image_tag, overview ? null : entry.getUser().getId());
        holder.mImageIv.setOnClickListener(mOnImageClickListener);
        // The signature joins the user id and the image timestamp. A changed timestamp therefore
        // makes Glide fetch a new picture instead of using its cached copy: for example, id u1
        // with timestamp 5 keys as "u15".
        GlideApp.with(MyApplication.getContext())
                .load(overview ? MediaUtils.getGroupProfileGlideUrl(mPeerGroupId) : MediaUtils.getUserProfileGlideUrl(entry.getUser().getId()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .signature(new ObjectKey(entry.getUser().getId() + entry.getUser().getImageTimestamp()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(holder.mImageIv);
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    public void update(List<PeerGroupEntry> entries) {
        mEntries = entries;
        notifyDataSetChanged();
    }

    /**
     * Shows the changed user (name, picture) in the rows of that user.
     */
    public void updateUser(User user) {
        // A null user is ignored.
        if (user == null) {
            return;
        }
        // Every matching entry is updated, not only the first, and each one's row is redrawn on
        // its own.
        for (int i = 0; i < mEntries.size(); i++) {
            if (user.getId().equals(mEntries.get(i).getUser().getId())) {
                mEntries.get(i).setUser(user);
                notifyItemChanged(i);
            }
        }
    }
}
