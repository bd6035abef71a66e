package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import java.util.ArrayList;

import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;

/**
 * The chat of a group of users (extra "topic", or "not_reply_topic" of a notification's reply);
 * each message of another member shows its sender, a tap on the title lists the members.
 */
public class UserGroupMessagingActivity extends BaseMessagingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        mTopic = readTopic(savedInstanceState);
        Group group = mTopic != null ? DbManager.getInstance().getGroup(mTopic) : null;
        if (group == null) {
            finish();
            return;
        }
        String title = GroupsHelper.getGroupTitle(group);
        initMessenger(title);
        initMembersList(group.getMembers());
        mAdapter = new MessengerUserGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false),
                group.getMembers() != null ? group.getMembers() : new ArrayList<>(), this, title, true,
                new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this,
                getUnreadIndex());
    }

    @Override
    protected void sendTyping() {
        ChatMessageManager.sendTyping(null, mTopic);
    }

    @Override
    protected void initToolbar(String title) {
        setChatToolbar(title);
    }

    @Override
    protected void initMenuFragment() {
        initChatMenuFragment();
    }
}
