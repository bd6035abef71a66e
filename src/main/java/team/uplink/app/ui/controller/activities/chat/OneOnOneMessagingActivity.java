/*
 * Opens the group chat stored for the topic and binds its first stored message page, its members
 * and the group title to a user-group adapter; without a group, no adapter is built.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import java.util.ArrayList;

import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;

/**
 * The chat of two users (extra "topic": the one-on-one group's topic), named after the other one.
 */
public class OneOnOneMessagingActivity extends BaseMessagingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Group group = openGroupChat(savedInstanceState);
        // A null group ends setup here, before the adapter is created.
        if (group == null) {
            return;
        }
        // A group with no member list gets an empty one, so the adapter never receives null
        // members.
        mAdapter = new MessengerUserGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false),
                group.getMembers() != null ? group.getMembers() : new ArrayList<>(), this,
                GroupsHelper.getGroupTitle(group), false,
                new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this,
                getUnreadIndex());
    }
}
