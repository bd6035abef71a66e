package team.uplink.app.ui.controller.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;

/**
 * The menu shown on a long click on a message in the lists across chats (message search, peer
 * group overview), as SearchOpinionsActivity shows it: forward, copy, mark / unmark as done, go to
 * the chat, the writer's profile and, for other users' messages, the two reports. Without done
 * marks an own message is copied at once and other users' messages get the short menu (forward,
 * copy, profile, reports).
 */
public class MessageActionsDialog {

    private static final int FORWARD = 0, COPY = 1, MARK = 2, GO_TO_CHAT = 3, PROFILE = 4,
            REPORT_INAPPROPRIATE = 5, REPORT_SPAM = 6;
    /** Item positions of clicked_on_message_items mapped to the actions above. */
    private static final int[] SHORT_MENU = {FORWARD, COPY, PROFILE, REPORT_INAPPROPRIATE, REPORT_SPAM};

    /**
     * A click listener for the forward icon of a media message, whose tag tag_msg_id holds the
     * message id: opens ForwardMessageActivity for it.
     */
    public static View.OnClickListener forwardClickListener(final Activity activity) {
        return view -> {
            String id = (String) view.getTag(R.string.tag_msg_id);
            if (id != null) {
                Intent intent = new Intent(activity, ForwardMessageActivity.class);
                intent.putExtra("id", id);
                activity.startActivity(intent);
            }
        };
    }

    public static void show(final Activity activity, final String messageId, final String userId) {
        final CommMessage msg = DbChatsManager.getMessage(messageId);
        if (msg == null) {
            return;
        }
        boolean mine = MyUserManager.getInstance().isMyUserId(userId);
        if (!MyUserManager.getInstance().areDoneMarksEnabled()) {
            if (mine) {
                copyToClipboard(activity, msg);
            } else {
                showMenu(activity, msg, userId, R.array.clicked_on_message_items, SHORT_MENU, false);
            }
            return;
        }
        boolean selfMarked = isSelfMarked(msg);
        int items;
        if (mine) {
            items = selfMarked ? R.array.clicked_on_peer_overview_message_items_self_marked
                    : R.array.clicked_on_peer_overview_message_items_self_self_not_marked;
        } else {
            items = selfMarked ? R.array.clicked_on_peer_overview_message_items_other_self_marked
                    : R.array.clicked_on_peer_overview_message_items_other_self_not_marked;
        }
        showMenu(activity, msg, userId, items, null, selfMarked);
    }

    /**
     * True when the user has set a done mark on the message.
     */
    public static boolean isSelfMarked(CommMessage msg) {
        if (msg.getDoneMarks() != null) {
            for (DoneMark mark : msg.getDoneMarks()) {
                if (MyUserManager.getInstance().isMyUserId(mark.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showMenu(final Activity activity, final CommMessage msg, final String userId, int items,
                                 final int[] actions, final boolean selfMarked) {
        new MaterialDialog.Builder(activity)
                .title(R.string.clicked_on_message_title)
                .items(items)
                .itemsCallback((dialog, itemView, position, text) ->
                        run(activity, msg, userId, actions != null ? actions[position] : position, selfMarked))
                .show();
    }

    private static void run(Activity activity, CommMessage msg, String userId, int action, boolean selfMarked) {
        switch (action) {
            case FORWARD:
                Intent intent = new Intent(activity, ForwardMessageActivity.class);
                intent.putExtra("id", msg.getId());
                activity.startActivity(intent);
                break;
            case COPY:
                copyToClipboard(activity, msg);
                break;
            case MARK:
                ChatMessageManager.updateCommMessage(null, msg.getId(), null, !selfMarked);
                break;
            case GO_TO_CHAT:
                goToGroupActivity(activity, msg.getTopic());
                break;
            default:
                // Profile and reports need the writer in the local database.
                if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                    Toaster.showToastShort(activity.findViewById(android.R.id.content), activity.getString(R.string.user_not_found));
                } else if (action == PROFILE) {
                    Intent profile = new Intent(activity, UserProfileActivity.class);
                    profile.putExtra("userId", userId);
                    activity.startActivity(profile);
                } else {
                    UserMessagesManager.reportUser(null, userId, msg.getTopic(),
                            action == REPORT_SPAM ? UserCrime.SPAM : UserCrime.INAPPROPRIATE);
                }
                break;
        }
    }

    private static void copyToClipboard(Activity activity, CommMessage msg) {
        if (msg.getText() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("uplink message", msg.getText()));
            Toaster.showToastShort(activity.findViewById(android.R.id.content), activity.getString(R.string.copied_to_clipboard));
        }
    }

    /**
     * Opens the chat of a topic by the type of its group; a topic that is no stored group is taken
     * as a member topic of a peer group and opened unless the current user owns it.
     */
    public static void goToGroupActivity(Activity activity, String topic) {
        Class<?> screen = null;
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            switch (group.getGroupType()) {
                case TAG:
                    screen = TagGroupMessagingActivity.class;
                    break;
                case USER:
                    screen = UserGroupMessagingActivity.class;
                    break;
                case ONE_ON_ONE:
                    screen = OneOnOneMessagingActivity.class;
                    break;
                case PEER:
                    screen = MyUserManager.getInstance().isMyUserId(group.getOwnerId()) ? null : PeerGroupMessagingActivity.class;
                    break;
                default:
                    break;
            }
        } else {
            String peerId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (peerId != null && !MyUserManager.getInstance().isMyUserId(peerId)) {
                screen = PeerGroupMessagingActivity.class;
            }
        }
        if (screen != null) {
            Intent intent = new Intent(activity, screen);
            intent.putExtra("topic", topic);
            if (screen == PeerGroupMessagingActivity.class) {
                intent.putExtra("from_search", true);
            }
            activity.startActivity(intent);
        }
    }
}
