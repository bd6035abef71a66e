package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import team.uplink.app.model.manager.db.DbChatsManager;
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
        Group group = openGroupChat(savedInstanceState);
        if (group == null) {
            return;
        }
        initMembersList(group.getMembers());
        mAdapter = new MessengerTagGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false), this,
                new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this,
                getUnreadIndex());
    }
}
