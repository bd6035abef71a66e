/*
 * Builds the chat list from groups stored in the database and keeps it current. update(String)
 * rebuilds the list from storage with the search filter. update(List) and updateGroup merge in
 * received groups and re-sort by last message time, and deleteItem removes one row. All of them
 * filter through isShown, which admits only the four chat group types whose title matches mQuery,
 * and end with checkEmpty. The update and delete methods return early while no adapter exists, and
 * the fragment edits the inner adapter's list directly.
 */
package team.uplink.app.ui.controller.fragments.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The chats tab: the user's groups, newest last message first, each with its last message and
 * its unread count. The list follows the search text MainActivity passes to update(String); a
 * tap opens the chat screen of the group's type.
 */
public class GroupsFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GroupsAdapter mAdapter;
    /**
     * The query starts empty, so the first update shows all chats; it survives view re-creation
     * and is applied again in onCreateView.
     */
    private String mQuery = "";

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        mRecyclerView = view.findViewById(R.id.groups_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new GroupsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = view.findViewById(R.id.empty);

        // A pull asks the server for the groups; the answer comes back through update(List).
        mSwipeRefreshLayout = view.findViewById(R.id.frag_groups_srl);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (ConnectionDetector.isConnected()) {
                // Only the request is sent here; the refresh indicator stops when update(List)
                // runs.
                GroupsManager.getMyGroups(null);
            } else {
                // Without a connection the indicator stops at once, since no answer would come to
                // stop it.
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(mRecyclerView, R.string.no_internet_connection);
            }
        });

        update(mQuery);
        return view;
    }

    /**
     * Reloads the stored groups and keeps those whose shown title contains the query, ignoring
     * case; an empty query keeps all.
     */
    public void update(String query) {
        // The query is stored before the adapter check, so a search set before the view exists
        // still applies when onCreateView calls update(mQuery).
        mQuery = query != null ? query : "";
        if (mAdapter == null) {
            return;
        }
        List<Group> groups = new ArrayList<>();
        for (Group group : DbManager.getInstance().getGroups()) {
            if (isShown(group)) {
                groups.add(group);
            }
        }
        // The filtered list replaces the adapter's list in the order the database returns it.
        mAdapter.mGroups = groups;
        mAdapter.notifyDataSetChanged();
        checkEmpty();
    }

    /**
     * Puts the received groups into the list in place of the shown ones with the same topic, then
     * redraws every row, so counts reset elsewhere show too.
     */
    public void update(List<Group> groups) {
        if (mAdapter == null) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        for (Group group : groups) {
            // A shown group equal to the received one is removed and re-added only if it still
            // passes the filter, so a group whose title no longer matches drops out.
            mAdapter.mGroups.remove(group);
            if (isShown(group)) {
                mAdapter.mGroups.add(group);
            }
        }
        // Newest last message first: comparing g2 before g1 reverses the order, e.g. timestamps
        // 100 and 200 put the 200 group on top, and groups at 0 sink to the end.
        Collections.sort(mAdapter.mGroups, (g1, g2) -> Long.compare(g2.getLastMessageTimestamp(), g1.getLastMessageTimestamp()));
        mAdapter.notifyDataSetChanged();
        checkEmpty();
    }

    public void updateGroup(String groupId) {
        // A group missing from the database counts as deleted, and its row is removed.
        Group group = DbManager.getInstance().getGroup(groupId);
        if (group != null) {
            List<Group> groups = new ArrayList<>();
            groups.add(group);
            update(groups);
        } else {
            deleteItem(groupId);
        }
    }

    /**
     * A user's name or picture shows in one-on-one titles and last messages, so all rows redraw.
     */
    public void updateUser(String userId) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void deleteItem(String groupId) {
        if (mAdapter == null) {
            return;
        }
        // Rows match by topic; only the first match is removed, and notifyItemRemoved animates
        // just that row.
        for (int i = 0; i < mAdapter.mGroups.size(); i++) {
            if (mAdapter.mGroups.get(i).getTopic().equals(groupId)) {
                mAdapter.mGroups.remove(i);
                mAdapter.notifyItemRemoved(i);
                break;
            }
        }
        checkEmpty();
    }

    /**
     * Only chats are listed (not the news, poll or application boards), and only those matching
     * the search text.
     */
    private boolean isShown(Group group) {
        // Groups without a type are never shown, which keeps openChat's switch on the type from
        // seeing null.
        if (group.getGroupType() == null) {
            return false;
        }
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
            case USER:
            case TAG:
            case PEER:
                // Both sides are lower-cased with the default locale, so the query "TEAM" matches
                // a title "Sales team".
                return mQuery.isEmpty() || GroupsHelper.getGroupTitle(group).toLowerCase(Locale.getDefault())
                        .contains(mQuery.toLowerCase(Locale.getDefault()));
            default:
                return false;
        }
    }

    private void checkEmpty() {
        // Called after every list change so the empty placeholder follows the row count.
        mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openChat(Group group) {
        Class<?> screen;
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                screen = OneOnOneMessagingActivity.class;
                break;
            case USER:
                screen = UserGroupMessagingActivity.class;
                break;
            case PEER:
                // A peer group the user administers (no owner) lists its members' chats; a member
                // has only the own chat with the admins.
                screen = group.getOwnerId() == null ? PeerGroupsActivity.class : PeerGroupMessagingActivity.class;
                break;
            default:
                // Of the types isShown admits, only TAG reaches this branch.
                screen = TagGroupMessagingActivity.class;
                break;
        }
        Intent intent = new Intent(MyApplication.getContext(), screen);
        // The chat screen finds its group by this topic extra.
        intent.putExtra("topic", group.getTopic());
        startActivity(intent);
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        /**
         * update(String) replaces this list, while update(List) and deleteItem edit it in place;
         * an index here is the adapter position.
         */
        private List<Group> mGroups = new ArrayList<>();

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            Group group = mGroups.get(position);
            holder.mTitleTv.setText(GroupsHelper.getGroupTitle(group));
            if (group.getLastMessageTimestamp() > 0) {
                // A row shows "sender: text" when a sender name is stored and the text alone
                // otherwise; rows without a last message clear both fields because rows are
                // reused.
                holder.mLastMessageTv.setText(group.getLastMessageUsername() != null
                        ? group.getLastMessageUsername() + ": " + group.getLastMessage() : group.getLastMessage());
                holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(group.getLastMessageTimestamp()));
            } else {
                holder.mLastMessageTv.setText(null);
                holder.mTimeTv.setText(null);
            }
            int unread = NotificationsManager.getInstance().getGroupNotificationCount(group.getTopic());
            // Counts above 99 show the ninety_nine_plus string, and zero hides the badge.
            holder.mUnreadTv.setText(unread > 99 ? getString(R.string.ninety_nine_plus) : String.valueOf(unread));
            holder.mUnreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                    .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.group_image_placeholder)
                    .error(R.drawable.group_image_placeholder)
                    .into(holder.mImageIv);
            // The lambda captures the Group bound to this row, and a tap opens that group.
            holder.itemView.setOnClickListener(v -> openChat(group));
        }

        @Override
        public int getItemCount() {
            return mGroups.size();
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageIv;
        final TextView mTitleTv;
        final TextView mLastMessageTv;
        final TextView mTimeTv;
        final TextView mUnreadTv;

        GroupViewHolder(View itemView) {
            super(itemView);
            mImageIv = itemView.findViewById(R.id.group_iv);
            mTitleTv = itemView.findViewById(R.id.group_title_tv);
            mLastMessageTv = itemView.findViewById(R.id.group_last_message_tv);
            mTimeTv = itemView.findViewById(R.id.group_time_tv);
            mUnreadTv = itemView.findViewById(R.id.group_unread_tv);
        }
    }
}
