/*
 * Extends MessengerGroupAdapter for a chat list kept newest first, where a TypingChatMessage row
 * may sit at index 0 while typingVisible() is true. Newer messages are inserted below that row,
 * older ones are appended at the end, and the newest timestamp is read past the typing row. Each
 * new message also updates the unread count, flagged by whether it comes from the current user.
 * Long clicks pass the message and user ids read from view tags to the long-click listener.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.os.Handler;
import android.view.View;

import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public class MessengerTagGroupAdapter extends MessengerGroupAdapter implements View.OnLongClickListener {

    private String mGroupTitle;

    public MessengerTagGroupAdapter(List<CommMessage> messages, LatestMessageVisibleListener latestMessageVisibleListener,
                                    View.OnClickListener onImageClickListener, LongClickedOnMessageListener longClickedOnMessageListener,
                                    View.OnClickListener onProfileClickListener, View.OnClickListener onHeaderClickListener,
                                    MediaPlayerHolder.OnCompletionListener onCompletionListener, int unreadSinceIndex) {
        super(messages, latestMessageVisibleListener, onImageClickListener, longClickedOnMessageListener, onProfileClickListener, onHeaderClickListener,
                onCompletionListener, unreadSinceIndex, true);
    }

    @Override
    public long getOldestTimestamp() {
        if (mMessages.size() > 0) {
            // Returns one below the last (oldest) entry's timestamp, or the fixed constant when
            // the list is empty.
            return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
        } else {
            return 4102358400000000L;
        }
    }

    @Override
    public int updateMessages(List<CommMessage> messages) {
        // add typing indicator?
        boolean typingVisible = typingVisible();
        if (messages != null) {
            int oldListSize = mMessages.size();
            mMessages.clear();
            // An empty incoming list leaves the adapter empty, with no typing row. The return
            // value counts only the incoming messages: 5 messages with typing shown fill 6 rows
            // but return 5.
            if (messages.size() > 0) {
                if (typingVisible) {
                    mMessages.add(new TypingChatMessage());
                }
                mMessages.addAll(messages);
            }
            notifyItemRangeRemoved(0, oldListSize);
            notifyItemRangeInserted(0, mMessages.size());
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getNewestTimestamp() {
        long timestamp = -1;
        if (mMessages.size() > 0) {
            // With the typing row at index 0, the newest real message is at index 1. A null entry
            // leaves the result at -1.
            if (typingVisible() && mMessages.size() > 1 && mMessages.get(1) != null) {
                timestamp = mMessages.get(1).getTimestamp();
            } else {
                if (mMessages.get(0) != null) {
                    timestamp = mMessages.get(0).getTimestamp();
                }
            }
        }
        return timestamp;
    }

    @Override
    public boolean addNewerMessage(CommMessage newMessage) {
        if (newMessage != null) {
            // increase unread
            // from myself?
            updateUnreadCount(MyUserManager.getInstance().isMyUserId(newMessage.getUserId()));

            // add to message list
            int index = 0;
            // Inserting at index 1 while typing is shown keeps the typing row on top.
            if (typingVisible()) index = 1;
            mMessages.add(index, newMessage);
            notifyItemInserted(index);
            return true;
        }
        return false;
    }

    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            // Older messages are appended at the end and must be sorted newest first. The notify
            // is posted, as in the suggestion adapter, and names no positions: a layout in between
            // may have shown the new rows already.
            mMessages.addAll(mMessages.size(), messages);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void removeMessagesFromUser(String userId) {

    }

    private int getIgnoredCountBeforeTimestamp(long timestamp) {
        return 0;
    }

    public int getIgnoredCountBefore(int index) {
        // index must be a valid position, since the message there is read before the count is
        // taken.
        return getIgnoredCountBeforeTimestamp(mMessages.get(index).getTimestamp());
    }

    public List<CommMessage> getAllMessages() {
        // Sorts the adapter's own list in place by CommMessage's natural order and returns that
        // same list, not a copy.
        Collections.sort(mMessages);
        return mMessages;
    }

    @Override
    protected void setHeaderView(HeaderViewHolder holder) {

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click. The listener field must be set.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);

        mLongClickedOnMessageListener.onLongClickedOnMessage(messageId, userId);
        return true;
    }
}
