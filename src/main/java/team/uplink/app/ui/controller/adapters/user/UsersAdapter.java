/*
 * Lists the stored users with role USER, one row each with name and profile picture, and turns
 * taps and long taps into calls on the two listeners. Each row's tag is the user's id rather than
 * a position, so onClick and onLongClick fetch the user again from the database by that id. They
 * pass on that stored record, not the object held in the list. The list starts from the database
 * and is swapped whole by update or updateUsers, each followed by a full redraw.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.listeners.UserLongClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;

/**
 * The company's users with their pictures; clicks and long clicks report the user as stored.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private final List<User> mUsers = new ArrayList<>();
    private final UserClickedListener mUserClickedListener;
    private final UserLongClickedListener mUserLongClickedListener;

    public UsersAdapter(UserClickedListener userClickedListener, UserLongClickedListener userLongClickedListener) {
        mUserClickedListener = userClickedListener;
        mUserLongClickedListener = userLongClickedListener;
        // The list is filled at construction, so users show before any search runs.
        mUsers.addAll(DbManager.getInstance().getUsers(UserRole.USER));
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_search_suggestion_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        User user = mUsers.get(position);
        // The id, not the position, is the tag; the click handlers cast it back to String for the
        // database lookup.
        holder.mItemView.setTag(user.getId());
        // The adapter itself is the listener for every row, so binding creates no per-row listener
        // object.
        holder.mItemView.setOnClickListener(this);
        holder.mItemView.setOnLongClickListener(this);
        holder.mNameTv.setText(user.getName());
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(holder.mImageIv);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Reloads all users from the database.
     */
    public void update() {
        updateUsers(DbManager.getInstance().getUsers(UserRole.USER));
    }

    /**
     * Shows the given users (a search result); the list is copied.
     */
    public void updateUsers(List<User> users) {
        mUsers.clear();
        if (users != null) {
            mUsers.addAll(users);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The listener gets whatever the database returns for the tagged id at tap time, not the
        // User object bound to the row.
        mUserClickedListener.onUserClicked(DbManager.getInstance().getUser((String) v.getTag()));
    }

    @Override
    public boolean onLongClick(View v) {
        mUserLongClickedListener.onUserLongClicked(DbManager.getInstance().getUser((String) v.getTag()));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;
        ImageView mImageIv;
        View mItemView;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.member_search_suggestion_item_name_tv);
            mImageIv = itemView.findViewById(R.id.member_search_suggestion_item_image_iv);
            // The tagged, clickable view is found by this id (the root itself if it carries the
            // id); tags and listeners go on it.
            mItemView = itemView.findViewById(R.id.member_search_suggestion_item);
        }
    }
}
