package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import java.util.ArrayList;

import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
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
        Group group = openGroupChat(savedInstanceState);
        if (group == null) {
            return;
        }
        initMembersList(group.getMembers());
        mAdapter = new MessengerUserGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false),
                group.getMembers() != null ? group.getMembers() : new ArrayList<>(), this,
                GroupsHelper.getGroupTitle(group), true,
                new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this,
                getUnreadIndex());
    }
}
