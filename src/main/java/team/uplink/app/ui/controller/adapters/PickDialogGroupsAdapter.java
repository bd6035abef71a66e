/*
 * Lists groups as rows showing a title, the last message, a formatted time and a group picture.
 * Every row click goes to the adapter, which forwards it to a single static listener. The clicked
 * row view carries the group's topic as its tag, so that listener can tell which group was chosen.
 * The list given to the constructor is edited in place by the add, remove and updateList methods,
 * each followed by notifyDataSetChanged, and updateList reloads all groups from DbManager.
 */
package team.uplink.app.ui.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.util.MediaUtils;

class PickDialogGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Group> mGroups;
    /**
     * Static, so it is shared by all instances: constructing another adapter replaces the listener
     * for every existing one as well.
     */
    private static View.OnClickListener mOnClickListener;


    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        TextView mLastMessageTv;
        TextView mTimeTv;
        ImageView mImageIv;
        View mItemView;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
            // This group_item view inside the inflated row is the one that later gets the topic
            // tag and the click listener.
            mItemView = itemView.findViewById(R.id.group_item);

        }
    }

    public PickDialogGroupsAdapter(List<Group> mGroups, View.OnClickListener mOnClickListener) {
        this.mGroups = mGroups;
        PickDialogGroupsAdapter.mOnClickListener = mOnClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        // The topic tag is what the forwarded click exposes; the listener is set on every bind
        // because recycled holders reuse their views.
        viewHolder.mItemView.setTag(mGroups.get(position).getTopic());
        viewHolder.mItemView.setOnClickListener(this);
        viewHolder.mTitleTv.setText(mGroups.get(position).getTitle());
        viewHolder.mLastMessageTv.setText(mGroups.get(position).getLastMessage());
        viewHolder.mTimeTv.setText(DateHelper.getDateFormattedFromMicros(mGroups.get(position).getLastMessageTimestamp()));
        // The signature key is the topic joined with the image timestamp, so when a group's image
        // timestamp goes from 100 to 200 the key changes and Glide loads the picture again instead
        // of reusing the cached copy; the placeholder shows while loading and on failure.
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getGroupProfileGlideUrl(mGroups.get(position).getTopic()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .signature(new ObjectKey(mGroups.get(position).getTopic() + mGroups.get(position).getImageTimestamp()))
                .error(R.drawable.group_image_placeholder)
                .placeholder(R.drawable.group_image_placeholder)
                .into(viewHolder.mImageIv);

    }


    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public void addGroup(Group group) {
        // A null group is ignored and nothing is notified.
        if (group != null) {
            this.mGroups.add(group);
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    public void addGroups(List<Group> groups) {
        // A null or empty list is ignored, so no needless full rebind happens.
        if (groups != null && groups.size() > 0) {
            this.mGroups.addAll(groups);
            notifyDataSetChanged();

        }
    }

    @SuppressWarnings("unused")
    public void removeGroup(Group group) {
        // Removal goes by equals and takes out only the first equal group; when none matches,
        // nothing is notified.
        if (this.mGroups.contains(group)) {
            this.mGroups.remove(group);
            notifyDataSetChanged();
        }
    }

    public void updateList() {
        // Clears and refills the same list object rather than replacing it, so the list the
        // constructor's caller holds ends up with the database contents too.
        List<Group> groups = DbManager.getInstance().getGroups();
        this.mGroups.clear();
        this.mGroups.addAll(groups);
        this.notifyDataSetChanged();
    }

    public void removeOnClickListener(View.OnClickListener onClickListener) {
        // Only the listener currently installed is cleared; passing a different one leaves it in
        // place.
        if (PickDialogGroupsAdapter.mOnClickListener.equals(onClickListener)) {
            PickDialogGroupsAdapter.mOnClickListener = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the listener has been removed are dropped.
        if (PickDialogGroupsAdapter.mOnClickListener != null) {
            PickDialogGroupsAdapter.mOnClickListener.onClick(view);
        }
    }
}
