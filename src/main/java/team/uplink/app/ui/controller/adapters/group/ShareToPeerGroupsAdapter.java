/*
 * Shows the peer groups a piece of content can be shared to, one row per PeerGroupEntry, with
 * selected entries drawn on a grey background. Each entry pairs a group with a user: the row title
 * and picture come from the user, and the last message, time and unread badge come from the group.
 * A single row layout is used, entries are shown in the order given, and the selected list is
 * checked against each entry on every bind.
 */
package team.uplink.app.ui.controller.adapters.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class ShareToPeerGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order, with no sorting applied; mSelectedGroups holds the entries to
     * highlight.
     */
    private List<PeerGroupEntry> mGroups;
    private List<PeerGroupEntry> mSelectedGroups;

    public ShareToPeerGroupsAdapter(List<PeerGroupEntry> groups, List<PeerGroupEntry> selectedGroups) {
        mGroups = groups;
        mSelectedGroups = selectedGroups;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PeerGroupEntry peerGroupEntry = mGroups.get(position);
        final GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
        groupViewHolder.mTitleTv.setText(peerGroupEntry.getUser().getName());
        // A null last message becomes an empty string, so a recycled row does not keep an older
        // row's text.
        if (peerGroupEntry.getGroup().getLastMessage() == null) {
            groupViewHolder.mLastMessageTv.setText("");
        } else {
            groupViewHolder.mLastMessageTv.setText(peerGroupEntry.getGroup().getLastMessage());
        }

        // A timestamp of zero or less means there is no message time and blanks the time view.
        if (peerGroupEntry.getGroup().getLastMessageTimestamp() > 0) {
            groupViewHolder.mTimeTv.setText(
                    DateHelper.getRelativeDateWithTodayTimeString(
                            peerGroupEntry.getGroup().getLastMessageTimestamp()
                    )
            );
        } else {
            groupViewHolder.mTimeTv.setText("");
        }

        if (peerGroupEntry.getGroup().getMessageCount() > 0) {
            groupViewHolder.mBadgeTv.setVisibility(View.VISIBLE);
            groupViewHolder.mBadgeIv.setVisibility(View.VISIBLE);
            // Above 99 the badge shows the ninety_nine_plus string, 7 shows as 7, and 0 hides both
            // badge views.
            if (peerGroupEntry.getGroup().getMessageCount() > 99) {
                groupViewHolder.mBadgeTv.setText(MyApplication.getContext().getString(R.string.ninety_nine_plus));
            } else {
                groupViewHolder.mBadgeTv.setText(String.valueOf(peerGroupEntry.getGroup().getMessageCount()));
            }
        } else {
            groupViewHolder.mBadgeTv.setVisibility(View.GONE);
            groupViewHolder.mBadgeIv.setVisibility(View.GONE);
        }

        // The type tag is hidden and the picture made visible on every bind, so no row of this
        // list ever shows a type label.
        groupViewHolder.mTypeView.setVisibility(View.GONE);

        groupViewHolder.mImageIv.setVisibility(View.VISIBLE);
        // The picture is the paired user's profile image, signed with the user id plus image
        // timestamp so that a new timestamp forces a reload.
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(peerGroupEntry.getUser().getId()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .dontAnimate()
                .signature(new ObjectKey(peerGroupEntry.getUser().getId() + peerGroupEntry.getUser().getImageTimestamp()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(groupViewHolder.mImageIv);

        // Selection is matched by entry equality through contains, and the background is set on
        // both branches because rows are recycled.
        if (mSelectedGroups.contains(mGroups.get(position))) {
            groupViewHolder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey));
        } else {
            groupViewHolder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Returns the live list; setGroups and setSelectedGroups only swap references and do not
     * notify the adapter, so the caller has to signal changes.
     */
    public List<PeerGroupEntry> getGroups() {
        return mGroups;
    }

    public void setGroups(List<PeerGroupEntry> groups) {
        mGroups = groups;
    }

    public List<PeerGroupEntry> getSelectedGroups() {
        return mSelectedGroups;
    }

    public void setSelectedGroups(List<PeerGroupEntry> selectedGroups) {
        mSelectedGroups = selectedGroups;
    }

    /**
     * Keeps the lookups of one row's views from the group row layout so binding does not search it
     * again.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTimeTv;
        ImageView mImageIv;
        TextView mLastMessageTv;
        View mItemView;
        TextView mBadgeTv;
        ImageView mBadgeIv;
        VerticalTextView mTypeView;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
            mItemView = itemView.findViewById(R.id.group_item);
            mBadgeTv = itemView.findViewById(R.id.group_item_badge_tv);
            mBadgeIv = itemView.findViewById(R.id.group_item_badge_bg);
            mTypeView = itemView.findViewById(R.id.group_item_type_tv);
        }
    }

}
