/*
 * Shows the groups a piece of content can be shared to, as a RecyclerView list that mixes section
 * headers with group rows and draws selected groups on a grey background. The constructor sorts
 * the incoming list with GroupComparator. getItemViewType marks as a header any entry whose topic
 * equals the header string resource, and onBindViewHolder sends headers to setHeaderView and all
 * other entries to setGroupView. setGroupView fills in the title, last message, time, unread badge
 * and picture, and calls setLabel for the type tag. The picture source depends on the group type
 * and, for one-on-one groups, on the other member as stored in the database.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.GroupComparator;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class ShareToGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Sorted rows, header entries included; mSelectedGroups holds the groups to highlight and is
     * matched with contains.
     */
    private List<Group> mGroups;
    private List<Group> mSelectedGroups;

    public ShareToGroupsAdapter(List<Group> groups, List<Group> selectedGroups) {
        mGroups = setupGroupsAndHeaders(groups);
        mSelectedGroups = selectedGroups;
    }

    /**
     * Sorts the given list in place and returns that same object, so the caller's list is
     * reordered as well; header rows come only from entries already in the list.
     */
    private List<Group> setupGroupsAndHeaders(List<Group> groups) {
        Collections.sort(groups, new GroupComparator());
        return groups;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than TYPE_HEADER gets the group row layout, because default shares
        // the TYPE_ITEM branch.
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false));
            default:
            case TYPE_ITEM:
                return new ShareToGroupsAdapter.GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are recognised by topic text alone, so every entry needs a non-null topic, and a
        // group whose topic equalled the header string would be drawn as a header.
        if (mGroups.get(position).getTopic().equals(MyApplication.getContext().getString(R.string.header))) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A null entry is not bound at all, so the recycled holder keeps whatever it showed
        // before.
        if (null != mGroups.get(position)) {
            final int itemType = getItemViewType(position);
            switch (itemType) {
                case TYPE_HEADER:
                    setHeaderView((HeaderViewHolder) holder, mGroups.get(position));
                    break;
                case TYPE_ITEM:
                    setGroupView((GroupViewHolder) holder, position);
                    break;
            }
        }
    }

    private void setHeaderView(HeaderViewHolder holder, Group section) {
        // A header entry supplies its section text through its title.
        holder.mTextView.setText(section.getTitle());

    }

    private void setGroupView(@NonNull GroupViewHolder holder, int position) {
        final Group group = mGroups.get(position);
        holder.mTitleTv.setText(GroupsHelper.getGroupTitle(group));
        // Each field is set on both branches because holders are recycled; a field left unset
        // would still show the previous row's text.
        if (group.getLastMessage() == null) {
            holder.mLastMessageTv.setText("");
        } else {
            holder.mLastMessageTv.setText(group.getLastMessage());
        }
        // A timestamp of zero or less means there is no message time, so the time view is blanked.
        if (group.getLastMessageTimestamp() > 0) {
            holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(group.getLastMessageTimestamp()));
        } else {
            holder.mTimeTv.setText("");
        }
        if (group.getMessageCount() > 0) {
            holder.mBadgeTv.setVisibility(View.VISIBLE);
            holder.mBadgeIv.setVisibility(View.VISIBLE);
            // Counts above 99 collapse to the ninety_nine_plus string: 42 shows as 42, 150 shows
            // the capped text, and 0 hides both the badge and its background.
            if (group.getMessageCount() > 99) {
                holder.mBadgeTv.setText(MyApplication.getContext().getString(R.string.ninety_nine_plus));
            } else {
                holder.mBadgeTv.setText(String.valueOf(group.getMessageCount()));
            }
        } else {
            holder.mBadgeTv.setVisibility(View.GONE);
            holder.mBadgeIv.setVisibility(View.GONE);
        }
        if (group.getGroupType() != null) {
            setLabel(holder, group);
            switch (group.getGroupType()) {
                case ONE_ON_ONE:
                    if (group.getFixedMembers() != null) {
                        // The fixed members are a JSON array of user ids. The first id that is not
                        // the signed-in user's is taken as the other party, and the loop breaks
                        // once that member is handled.
                        final List<String> members = new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {
                        }.getType());
                        for (final String member : members) {
                            if (!MyUserManager.getInstance().isMyUserId(member)) {
                                final User user = DbManager.getInstance().getUser(member);
                                // If that user is no longer in the database, the row shows the
                                // user-deleted text in place of the last message, clears the time
                                // and loads the person placeholder.
                                if (user == null) {
                                    holder.mLastMessageTv.setText(MyApplication.getContext().getString(R.string.user_deleted));
                                    holder.mTimeTv.setText("");
                                    GlideApp.with(MyApplication.getContext())
                                            .load(R.drawable.person_image_placeholder)
                                            .dontAnimate()
                                            .into(holder.mImageIv);
                                } else {
                                    // The id plus image timestamp signature makes a changed
                                    // profile picture load again rather than come from the cache.
                                    GlideApp.with(MyApplication.getContext())
                                            .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                                            .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .skipMemoryCache(false)
                                            .dontAnimate()
                                            .error(R.drawable.person_image_placeholder)
                                            .placeholder(R.drawable.person_image_placeholder)
                                            .into(holder.mImageIv);
                                    holder.mUserStatusView.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                    }
                    break;
                case PEER:
                    // When the signed-in user owns a peer group, the image key is the topic with
                    // the owner id and one more character cut from its end. For example, a
                    // 20-character topic with an 8-character owner id keeps its first 11
                    // characters. The topic must be longer than the owner id for the substring to
                    // be valid. Peer groups owned by others use the full topic.
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getGroupProfileGlideUrl(
                                        group.getTopic().substring(0, group.getTopic().length() - group.getOwnerId().length() - 1)))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                .error(R.drawable.group_image_placeholder)
                                .placeholder(R.drawable.group_image_placeholder)
                                .into(holder.mImageIv);
                    } else {
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getGroupProfileGlideUrl(
                                        group.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                .error(R.drawable.group_image_placeholder)
                                .placeholder(R.drawable.group_image_placeholder)
                                .into(holder.mImageIv);
                    }
                    holder.mUserStatusView.setVisibility(View.GONE);
                    break;
                // All other group types use the group picture keyed by the full topic.
                default:
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getGroupProfileGlideUrl(
                                    group.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                            .error(R.drawable.group_image_placeholder)
                            .placeholder(R.drawable.group_image_placeholder)
                            .into(holder.mImageIv);

                    holder.mUserStatusView.setVisibility(View.GONE);
            }
        }
        // The background is set on every bind so a recycled row does not keep the highlight of the
        // group it showed before; matching relies on Group equality through contains.
        if (mSelectedGroups.contains(mGroups.get(position))) {
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey));
        } else {
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
        }
    }

    /**
     * Sets the vertical type tag: one-on-one and user groups show the private text on the primary
     * colour, and tag groups hide it. Peer groups show the direct text on grey, unless the
     * signed-in user owns them, in which case the tag is hidden.
     */
    private void setLabel(@NonNull GroupViewHolder holder, final Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                holder.mTypeView.setVisibility(View.VISIBLE);
                holder.mTypeView.setText(MyApplication.getContext().getString(R.string.private_string));
                holder.mTypeView.setBackgroundResource(R.color.primary);
                break;
            case PEER:
                if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                    holder.mTypeView.setVisibility(View.GONE);
                } else {
                    holder.mTypeView.setVisibility(View.VISIBLE);
                    holder.mTypeView.setText(MyApplication.getContext().getString(R.string.direct));
                    holder.mTypeView.setBackgroundResource(R.color.grey);
                }
                break;
            case USER:
                holder.mTypeView.setVisibility(View.VISIBLE);
                holder.mTypeView.setText(MyApplication.getContext().getString(R.string.private_string));
                holder.mTypeView.setBackgroundResource(R.color.primary);
                break;
            case TAG:
                holder.mTypeView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Returns the live list, so changes made through it change the adapter's rows.
     */
    public List<Group> getGroups() {
        return mGroups;
    }

    /**
     * Replaces the rows without sorting or notifying; the caller has to sort if needed and tell
     * the adapter that the data changed.
     */
    public void setGroups(List<Group> groups) {
        mGroups = groups;
    }

    /**
     * Only swaps the reference; rows show the new highlight the next time they are bound.
     */
    public void setSelectedGroups(List<Group> selectedGroups) {
        mSelectedGroups = selectedGroups;
    }

    /**
     * Holds the section label of a header row.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.section_tv);
        }
    }

    /**
     * Keeps the view lookups of one group row so binding does not search the layout again.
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
        View mMuteView;
        View mSeparator;
        View mUserStatusView;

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
            mMuteView = itemView.findViewById(R.id.group_item_mute);
            mSeparator = itemView.findViewById(R.id.separator);
            mUserStatusView = itemView.findViewById(R.id.user_status_iv);
        }
    }

}
