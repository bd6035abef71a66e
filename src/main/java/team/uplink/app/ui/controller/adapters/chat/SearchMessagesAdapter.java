/*
 * Binds and manages message rows for a message search list, building on `MessagesAcrossAdapter`.
 * Text rows are bound separately for the current user's messages, which show a status icon, and
 * for other senders. `getItemViewType` maps each message's type and sender to a view-type code.
 * `mMessages` takes single or batched inserts at the front, full replacement, and removal by id.
 * Message updates find an entry by id, reload it through `DbChatsManager`, and replace it in
 * place.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;

public class SearchMessagesAdapter extends MessagesAcrossAdapter implements View.OnLongClickListener {

    public SearchMessagesAdapter(List<CommMessage> messages,
                          LongClickedOnMessageListener longClickedOnMessageListener,
                          MessagesAcrossActivtiy.MediaClickListener onMediaMessageClicked,
                          View.OnClickListener onMessageFromClicked,
                          View.OnClickListener onChatClicked) {
        super(messages, longClickedOnMessageListener, onMediaMessageClicked,
                onMessageFromClicked, onChatClicked);
    }

    /*
     *******************************
     ***   Creating/Updating       **
     *******************************
     */

    @Override
    protected void setTextSelfView(TextSelfViewHolder vh, int position,
                                   TextMessage textMsg) {
        setGroupHeader(vh, position, textMsg);
        setMessageTv(vh, textMsg, " up");

        // `PENDING` and `SIGNED` set a transparent drawable so a reused holder shows no leftover
        // icon. `SEALED` shows one tick and `DELIVERED` two. Any other status leaves the current
        // image unchanged.
        switch (mMessages.get(position).getStatus()) {
            case PENDING:
            case SIGNED:
                vh.mStatusIndicatorIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)));
                break;
            case SEALED:
                vh.mStatusIndicatorIv.setImageResource(R.drawable.ic_done);
                break;
            case DELIVERED:
                vh.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all);
                break;
        }

        vh.mTimeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(textMsg.getTimestamp()));
        setCardView(vh.mCardView, textMsg);

        // Long clicks on the card are handled by this adapter's `onLongClick`, which reads the
        // message and sender id tags from the view.
        vh.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, mMessages.get(position).getText(), vh);
        setDoneMarks(mMessages.get(position), vh);
        setForwardView(mMessages.get(position), vh);
        // The third argument is the result of `setForwardedFrom`, so that call binds the forward
        // view before the header is set.
        setMessageHeaderView(false, false,
                setForwardedFrom(mMessages.get(position).getForwardedFrom(), vh), vh);
        setQuotedView(vh, textMsg.getQuotedMessageId());
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder vh,
                                              int position,
                                              TextMessage textMsg) {
        setGroupHeader(vh, position, textMsg);
        setMessageTv(vh, textMsg, " up");
        // The result decides whether the header shows the sender, and is passed as the second flag
        // below.
        boolean showUser = setUserView(position, vh);
        vh.mTimeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(textMsg.getTimestamp()));

        setCardView(vh.mCardView, textMsg);

        vh.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, mMessages.get(position).getText(), vh);
        setDoneMarks(mMessages.get(position), vh);
        setForwardView(mMessages.get(position), vh);
        setMessageHeaderView(false, showUser,
                setForwardedFrom(mMessages.get(position).getForwardedFrom(), vh), vh);
        setQuotedView(vh, textMsg.getQuotedMessageId());
    }

    @Override
    public int getItemViewType(int position) {

        // Codes pair own and others' messages: `TEXT` gives 0 or 10, `IMAGE` 2 or 3, `VIDEO` 4 or
        // 5, and `FILE` 6 or 7. For example, an image from another user gives 3.
        if (position == mMessages.size()) {
            return 42;
        }

        if (mMessages.get(position) != null) {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    // The sender id alone decides between the own and the other code.
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 0;
                    } else {
                        return 10;
                    }
                case IMAGE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 2;
                    } else {
                        return 3;
                    }
                case VIDEO:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 4;
                    } else {
                        return 5;
                    }
                case FILE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId())) {
                        return 6;
                    } else {
                        return 7;
                    }
                case ADMIN:
                    return 43;
                // Types without a case fall back to 0, the own-text code, whoever sent them.
                default:
                    return 0;
            }
        }

        // A null entry gets 43, the same code as `ADMIN`.
        return 43;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /*
     *******************************
     ***   Modifying List          **
     *******************************
     */

    @Override
    public boolean addNewerMessage(CommMessage m) {
        // Always inserts at index 0, with no reserved slot and no unread count, unlike the group
        // adapter.
        if (m != null) {
            int index = 0;
            mMessages.add(index, m);
            notifyItemInserted(index);
            return true;
        }

        return false;
    }

    /**
     * Removes and notifies only the first message with a matching id. Null entries in the list
     * are skipped.
     */
    private void removeMessage(String id) {
        for (int i=0; i<mMessages.size(); i++) {
            if (mMessages.get(i) != null && mMessages.get(i).getId().equals(id)) {
                mMessages.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public void removeMessage(CommMessage m) {
        // Matches by id only, and a null `m` throws before the search.
        removeMessage(m.getId());
    }

    @Override
    public int updateMessages(List<CommMessage> messages) {
        // First notifies removal of the old count, then insertion of the new one. For example, 5
        // old and 3 new messages remove positions 0 to 4 and insert 0 to 2. A null list changes
        // nothing and returns 0.
        if (messages != null) {
            final int removedSize = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);
            notifyItemRangeRemoved(0, removedSize);
            notifyItemRangeInserted(0, mMessages.size());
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
    public void updateMessage(String messageId) {
        // The size is read once. This holds because the loop returns after `set`, which does not
        // change the size. If the lookup returns null, the slot becomes null and is then typed 43.
        int size = mMessages.size();
        for (int i=0; i<size; i++) {
            if (mMessages.get(i) != null && mMessages.get(i).getId().equals(messageId)) {
                CommMessage updatedMessage = DbChatsManager.getMessage(messageId);
                mMessages.set(i, updatedMessage);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void updateMessage(String offlineMessageId, String newMessageId) {
        int size = mMessages.size();
        for (int i=0; i<size; i++) {
            if (mMessages.get(i) != null
                    && mMessages.get(i).getId().equals(offlineMessageId)) {
                CommMessage updatedMessage = DbChatsManager.getMessage(newMessageId);
                mMessages.set(i, updatedMessage);
                notifyItemChanged(i);
                return;
            }
        }

    }

    /**
     * Does no bounds check, so an index outside the list throws `IndexOutOfBoundsException`.
     */
    public CommMessage getMessage(int i) {
        return mMessages.get(i);
    }

    /**
     * Returns the first message whose id matches, or null when none does.
     */
    public CommMessage getMessageWithId(String id) {
        for (int i=0; i<mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(id)) {
                return mMessages.get(i);
            }
        }

        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        String id = (String) v.getTag(R.string.tag_msg_id);
        String senderId = (String) v.getTag(R.string.tag_msg_user_id);

        mLongClickedOnMessageListener.onLongClickedOnMessage(id, senderId);

        return true;
    }

    /**
     * Given [c, d] and new [a, b], the list becomes [a, b, c, d]. The returned count is 0 for a
     * null or empty input.
     */
    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        // Newer messages are inserted at the front in the order given, with the notification
        // sent at once. The inner size check repeats the outer one.
        if (messages != null && messages.size() > 0) {

            if (messages.size() > 0) {
                mMessages.addAll(0, messages);
                notifyItemRangeInserted(0, messages.size());
            }

            return messages.size();
        }

        return 0;
    }

    @Override
    public void clear() {
        // Notifies with the size taken before clearing, so the removed range matches what was
        // shown.
        if (mMessages != null) {
            final int removedSize = mMessages.size();
            mMessages.clear();
            notifyItemRangeRemoved(0, removedSize);
        }
    }

    @Override
    public int update(List<CommMessage> messages) {
        if (messages != null) {
            final int removedSize = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);
            notifyItemRangeRemoved(0, removedSize);
            notifyItemRangeInserted(0, mMessages.size());
            return messages.size();
        }

        return 0;
    }

}
