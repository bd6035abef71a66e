/*
 * Extends the group messenger adapter with a group member list and a group title, and keeps the
 * inherited `mMessages` newest first. The title fills the header row. New messages go to the
 * front, or just after index 0 while `typingVisible()` is true, and older pages are appended at
 * the end. The timestamp getters give the bounds for loading the next newer or older page. Long
 * clicks on message views pass the view's id tags to the listener.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.os.Handler;
import android.view.View;

import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

/**
 * {@code RecyclerView.Adapter} that deals with the behaviour and lifecyle of
 * the items in the Messenger RecyclerView. This class' role as Adapter is to
 * generate item views for the RecyclerView to display.
 * NOTE: this class assumes {@code mMessages} are pre-sorted from newest to
 * oldest {@code CommMessage.getTimestamp()}
 */
public class MessengerUserGroupAdapter extends MessengerGroupAdapter implements View.OnLongClickListener {

    /**
     * Holds the list passed to the constructor, not a copy, so changes made here and by the caller
     * are shared. The member methods below change it without notifying the adapter.
     */
    private List<User> mMembers;
    private String mGroupTitle;


    /**
     * Everything except members and title goes to the superclass, with `focusMode` moved to the
     * last argument.
     */
    public MessengerUserGroupAdapter(List<CommMessage> messages,
                                     List<User> members,
                                     LatestMessageVisibleListener latestMessageVisibleListener,
                                     String groupTitle,
                                     boolean focusMode,
                                     View.OnClickListener onMediaMessageClicked,
                                     LongClickedOnMessageListener onLongClickedOnMessage,
                                     View.OnClickListener onUserPhotoClicked,
                                     View.OnClickListener onNoteClicked,
                                     MediaPlayerHolder.OnCompletionListener onAudioCompletedPlaying,
                                     int userColor) {
        super(messages, latestMessageVisibleListener, onMediaMessageClicked,
                onLongClickedOnMessage, onUserPhotoClicked, onNoteClicked,
                onAudioCompletedPlaying, userColor, focusMode);
        mMembers = members;
        mGroupTitle = groupTitle;
    }

    /*
     *******************************
     ***   Members                 **
     *******************************
     */

    public void addMember(User m) {
        mMembers.add(m);
    }

    public void addMembers(List<User> members) {
        mMembers.addAll(members);
    }

    /**
     * Only the first member whose id equals `id` is removed. An unknown id leaves the list
     * unchanged, and a member whose `getId()` returns null would throw.
     */
    public void removeMember(String id) {
        for (int i=0; i<mMembers.size(); i++) {
            if (mMembers.get(i).getId().equals(id)) {
                mMembers.remove(i);
                return;
            }
        }
    }

    public void removeAllMembers() {
        mMembers.clear();
    }

    /*
     *******************************
     ***   Creating/Updating       **
     *******************************
     */

    @Override
    protected void setHeaderView(BaseMessengerAdapter.HeaderViewHolder vh) {
        // A null title is formatted as an empty string, so the placeholder is still filled instead
        // of showing the text "null".
        if (mGroupTitle != null) {
            vh.mMessageTv.setText(String.format(MyApplication.getContext().getResources().getString(R.string.new_group_created),
                    mGroupTitle));
        } else {
            vh.mMessageTv.setText(String.format(MyApplication.getContext().getResources().getString(R.string.new_group_created),
                    ""));
        }
    }

    /*
     *******************************
     ***   List State              **
     *******************************
     */

    @Override
    public long getNewestTimestamp() {
        if (mMessages.size() > 0) {
            // Index 0 is skipped while typing is visible. For example, with typing shown and the
            // list [x, m1, m2], this returns m1's timestamp. If only that one slot exists, index 0
            // is used. The method returns -1 when the list is empty or the chosen entry is null.
            if (typingVisible() && mMessages.size() > 1
                    && mMessages.get(1) != null) {
                return mMessages.get(1).getTimestamp();
            } else if (mMessages.get(0) != null) {
                return mMessages.get(0).getTimestamp();
            }
        }

        return -1;
    }

    @Override
    public long getOldestTimestamp() {
        // The list is newest first, so the last entry holds the oldest timestamp.
        if (mMessages.size() > 0) {
            // - 1 to not get repeat message
            return mMessages.get(mMessages.size()-1).getTimestamp() - 1;
        } else {
            return 4102358400000000L; // some ridiculously high number
        }
    }

    /*
     *******************************
     ***   Modifying List          **
     *******************************
     */

    @Override
    public boolean addNewerMessage(CommMessage m) {
        if (m != null) {
            // Gets whether the sender is the current user, and runs before the insert.
            updateUnreadCount(MyUserManager.getInstance().isMyUserId(m.getUserId()));

            // Keeps index 0 for the slot shown while typing. For example, with typing visible, a
            // new message lands at 1, below that slot.
            int index = 0;
            if (typingVisible()) {
                index = 1;
            }

            mMessages.add(index, m);
            notifyItemInserted(index);
            return true;
        }

        // A null message changes nothing and sends no notification.
        return false;
    }

    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        // Older messages go at the end of the list. The notification is posted to a Handler and so
        // fires after the current call returns; it names no positions, as a layout in between may
        // have shown the new rows already.
        if (messages != null && messages.size() > 0) {
            mMessages.addAll(mMessages.size(), messages);
            // The no-argument `Handler` binds to the calling thread's `Looper`, so this must run
            // on a thread that has one, normally the main thread.
            Handler mainHandler = new Handler();
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            mainHandler.post(myRunnable);

            // Returns how many messages were appended, which is 0 for a null or empty input.
            return messages.size();
        }

        return 0;
    }

    /*
     *******************************
     ***   Updating Message List   **
     *******************************
     */

    @Override
    public boolean onLongClick(View v) {
        // Both tags are cast to `String`, so a tag of another type throws `ClassCastException`.
        String id = (String) v.getTag(R.string.tag_msg_id);
        String senderId = (String) v.getTag(R.string.tag_msg_user_id);

        mLongClickedOnMessageListener.onLongClickedOnMessage(id, senderId);

        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

}
