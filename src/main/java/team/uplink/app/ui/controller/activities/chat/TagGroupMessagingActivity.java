package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.ui.controller.adapters.chat.MessengerTagGroupAdapter;

/**
 * The chat of the users of a tag (extra "topic", or "not_reply_topic" of a notification's reply);
 * a tap on the title lists the members.
 */
public class TagGroupMessagingActivity extends BaseMessagingActivity {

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
        initMessenger(GroupsHelper.getGroupTitle(group));
        initMembersList(group.getMembers());
        mAdapter = new MessengerTagGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false), this,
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
