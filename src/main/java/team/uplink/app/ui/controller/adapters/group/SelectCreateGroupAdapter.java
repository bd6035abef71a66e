/*
 * Backs a RecyclerView list of users to pick from when creating a group, each row showing a name
 * and a profile picture loaded through Glide. Rows are bound from mUsers, and each row view
 * carries its user's id as a tag. The adapter is itself the click listener: it turns that tag back
 * into a User through DbManager and hands it to the UserClickedListener. update and updateUsers
 * both refill mUsers, drop the signed-in user's own entry, and report every old row removed and
 * every new row inserted.
 */
package team.uplink.app.ui.controller.adapters.group;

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
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;

public class SelectCreateGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<User> mUsers;
    private UserClickedListener mUserClickedListener;

    public SelectCreateGroupAdapter(List<User> users, UserClickedListener userClickedListener) {
        mUsers = users;
        mUserClickedListener = userClickedListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_search_suggestion_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final UserViewHolder userHolder = (UserViewHolder) holder;

        // The tag holds the user id that onClick reads back, so it must stay a String id for the
        // cast there to hold.
        userHolder.mItemView.setTag(mUsers.get(position).getId());
        userHolder.mItemView.setOnClickListener(this);
        userHolder.mNameTv.setText(mUsers.get(position).getName());
        // The signature joins the user id with the image timestamp, so a changed timestamp gives
        // Glide a new cache key and the picture is fetched again rather than taken from the cache.
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(userHolder.mImageIv);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public void update() {
        int oldSize = mUsers.size();
        // Swaps in a fresh list of USER-role users from the database; the old list object is left
        // as it was.
        mUsers = DbManager.getInstance().getUsers(UserRole.USER);
        // Only the first row whose id belongs to the signed-in user is removed, and then the loop
        // stops.
        for (int position = 0; position < mUsers.size(); position++) {
            if (MyUserManager.getInstance().isMyUserId(mUsers.get(position).getId())) {
                mUsers.remove(position);
                break;
            }
        }
        // oldSize is read before the list is replaced so the removal covers the old rows: with 5
        // old users and 4 new ones, positions 0 to 4 are removed and 0 to 3 inserted.
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    public void updateUsers(List<User> users) {
        int removedItemCount = mUsers.size();
        // Unlike update, this clears and refills the current list object in place, so anything
        // else holding that same list sees the new contents.
        mUsers.clear();
        mUsers.addAll(users);
        for (int position = 0; position < mUsers.size(); position++) {
            if (MyUserManager.getInstance().isMyUserId(mUsers.get(position).getId())) {
                mUsers.remove(position);
                break;
            }
        }
        notifyItemRangeRemoved(0, removedItemCount);
        notifyItemRangeInserted(0, mUsers.size());
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder holds the user id, and the User passed on is looked up
        // in DbManager rather than taken from mUsers.
        String id = (String) v.getTag();
        mUserClickedListener.onUserClicked(DbManager.getInstance().getUser(id));
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private ImageView mImageIv;
        private View mItemView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.member_search_suggestion_item_name_tv);
            mImageIv = itemView.findViewById(R.id.member_search_suggestion_item_image_iv);
            mItemView = itemView.findViewById(R.id.member_search_suggestion_item);
        }

    }

}
