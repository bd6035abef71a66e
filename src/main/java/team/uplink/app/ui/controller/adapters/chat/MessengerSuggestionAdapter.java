/*
 * Shows a list of chat messages through BaseMessengerAdapter, with index 0 as the newest: newer
 * messages go to the front and older ones to the end. getItemViewType turns each message's type,
 * and whether its sender id is the literal anonymous, into a numeric view-type code. Of the bind
 * methods, only the two text binders and the admin binder fill their views; the rest have empty
 * bodies. Long clicks on text cards reach onLongClick, which reads the message and user ids from
 * the view's tags and passes them to the long-click listener. The constructor passes null for two
 * of the base adapter's parameters.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public class MessengerSuggestionAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {

    public MessengerSuggestionAdapter(List<CommMessage> messages, LatestMessageVisibleListener latestMessageVisibleListener,
                                      View.OnClickListener onImageClickListener, LongClickedOnMessageListener longClickedOnMessageListener,
                                      View.OnClickListener onProfileClickListener) {
        super(messages, latestMessageVisibleListener, onImageClickListener, longClickedOnMessageListener, null, onProfileClickListener, null);
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size maps to code 42, and ADMIN messages map to 43. The
        // other types split in pairs on the sender: an image from anonymous gives 2 and from any
        // other sender 3; text gives 0 or 10, video 4 or 5, and file 6 or 7.
        if (position == mMessages.size()) {
            return 42;
        } else {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    // anonymous or from another user?
                    if (mMessages.get(position).getUserId().equals("anonymous")) {
                        return 0;
                    } else {
                        return 10;
                    }
                case IMAGE:
                    // others message or anonymous?
                    if (mMessages.get(position).getUserId().equals("anonymous")) {
                        return 2;
                    } else {
                        return 3;
                    }
                case VIDEO:
                    if (mMessages.get(position).getUserId().equals("anonymous")) {
                        return 4;
                    } else {
                        return 5;
                    }
                case FILE:
                    if (mMessages.get(position).getUserId().equals("anonymous")) {
                        return 6;
                    } else {
                        return 7;
                    }
                case ADMIN:
                    return 43;
                // Unlisted types get 0, the same code as anonymous text.
                default:
                    return 0;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public long getOldestTimestamp() {
        if (mMessages.size() > 0) {
            // The oldest message is the last entry. The result is one below its timestamp, e.g.
            // 7000 gives 6999, or the fixed constant when the list is empty.
            return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
        } else {
            return 4102358400000000L;
        }
    }

    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        // The whole list is inserted ahead of the current first entry in its given order, without
        // checking timestamps or duplicates. The return value is the number of messages added.
        if (messages != null && messages.size() > 0) {
            mMessages.addAll(0, messages);
            notifyItemRangeInserted(0, messages.size());

            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void removeMessagesFromUser(String userId) {

    }

    @Override
    public int updateMessages(List<CommMessage> messages) {
        // A null list leaves the content as it is and returns 0. Otherwise the content is replaced
        // and the incoming size is returned, which is 0 for an empty list.
        if (messages != null) {
            int oldListSize = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);

            notifyItemRangeRemoved(0, oldListSize);
            notifyItemRangeInserted(0, mMessages.size());
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void showTypingIndicator(boolean show) {

    }

    @Override
    public long getNewestTimestamp() {
        // Returns -1 when there are no messages; otherwise returns the timestamp at index 0.
        long timestamp = -1;
        if (mMessages.size() > 0) {
            timestamp = mMessages.get(0).getTimestamp();
        }
        return timestamp;
    }

    @Override
    public boolean addNewerMessage(CommMessage newMessage) {
        // A null message is ignored and reported as false.
        if (newMessage != null) {
            // add to message list
            mMessages.add(0, newMessage);
            notifyItemInserted(0);
            return true;
        }
        return false;
    }

    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            int oldItemsCount = mMessages.size();
            // Inserting at mMessages.size() appends, so the notify range starts at the old count.
            // Example: 10 messages plus 5 older ones give notifyItemRangeInserted(10, 5).
            mMessages.addAll(mMessages.size(), messages);
            notifyItemRangeInserted(oldItemsCount, messages.size());
            return messages.size();
        } else {
            return 0;
        }
    }

    public List<CommMessage> getAllMessages() {
        // Sorts the adapter's own list in place by CommMessage's natural order and returns that
        // same list without a notify call, so the order the adapter reads from changes as well.
        Collections.sort(mMessages);
        return mMessages;
    }

    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position,
                                   TextMessage textMessage) {
        // The two text binders differ in the suffix string passed to setMessageTv, in
        // setStatusIndicator being called only here, and in the sender header built by
        // setUserView.
        setMarginTop(position, holder.mMessageHeader);
        setMessageTv(holder, textMessage, " up");
        setTime(holder.mTimeTv, textMessage.getTimestamp());
        setStatusIndicator(textMessage, holder.mStatusIndicatorIv);
        holder.mForwardView.setVisibility(View.GONE);
        setCardView(holder.mCardView, textMessage);
        // The long click goes to onLongClick below, which reads the tag_msg_id and tag_msg_user_id
        // tags from this card.
        holder.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, holder);

        // The third argument is true only for a non-empty quoted message id.
        setMessageHeaderView(false, false,
                textMessage.getQuotedMessageId() != null && textMessage.getQuotedMessageId().length() > 0, holder);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position,
                                              TextMessage textMessage) {
        setMarginTop(position, holder.mMessageHeader);
        // The result of setUserView becomes the first argument of setMessageHeaderView below.
        boolean hasImage = setUserView(position, holder);

        setMessageTv(holder, textMessage, " i");
        setTime(holder.mTimeTv, textMessage.getTimestamp());
        holder.mForwardView.setVisibility(View.GONE);
        setCardView(holder.mCardView, textMessage);
        holder.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, holder);

        setMessageHeaderView(hasImage, false,
                textMessage.getQuotedMessageId() != null && textMessage.getQuotedMessageId().length() > 0, holder);
    }

    @Override
    protected void setImageSelfView(ImageSelfViewHolder holder, int position,
                                    MediaMessage mediaMessage) {

    }

    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position,
                                   MediaMessage mediaMessage) {

    }

    @Override
    protected void setVideoSelfView(VideoSelfViewHolder holder, int position,
                                    MediaMessage mediaMessage) {

    }

    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position,
                                     MediaMessage mediaMessage) {

    }

    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position,
                                     MediaMessage mediaMessage) {

    }

    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position,
                                    MediaMessage mediaMessage) {

    }

    @Override
    protected void setHeaderView(HeaderViewHolder holder) {

    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position,
                                    String introMessage) {
        // Admin rows show only the given intro text.
        holder.mMessageTv.setText(introMessage);
    }

    @Override
    protected void setAudioSelfView(AudioViewHolder holder, int position,
                                    MediaMessage mediaMessage) {

    }

    @Override
    protected void setAudioOtherView(AudioViewHolder holder, int position, MediaMessage mediaMessage) {

    }

    /**
     * Gives the last position a 140 dp top margin and every other position 0. The reset branch is
     * needed because holders are recycled; without it, a row reused from the last position would
     * keep the 140 dp gap.
     */
    private void setMarginTop(int position, View view) {
        if (position == mMessages.size() - 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(140);
            view.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = DpToPxConverter.dpToPx(0);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The ids come from tags on the long-pressed view. mLongClickedOnMessageListener must be
        // set, and returning true consumes the long click.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);

        mLongClickedOnMessageListener.onLongClickedOnMessage(messageId, userId);
        return true;
    }
}
