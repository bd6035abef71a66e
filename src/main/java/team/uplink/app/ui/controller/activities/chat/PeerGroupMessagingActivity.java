package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;

import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.ui.controller.adapters.chat.MessengerTagGroupAdapter;

/**
 * The chat of one member with the admins of a peer group (extra "topic": the member's topic,
 * peerGroupId/userId). Opened from a search ("from_search"), the topic may be none of the
 * user's groups: the screen then listens to it while it is shown.
 */
public class PeerGroupMessagingActivity extends BaseMessagingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        mTopic = readTopic(savedInstanceState);
        mSubscribeWhileShown = getIntent().getBooleanExtra("from_search", false);
        String title = mTopic != null ? getTitle(mTopic) : null;
        if (title == null) {
            finish();
            return;
        }
        initMessenger(title);
        mAdapter = new MessengerTagGroupAdapter(DbChatsManager.getMessagesFromTopic(mTopic, 0, false), this,
                new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this,
                getUnreadIndex());
    }

    /**
     * The title of the member's topic: a member has it as a group of its own, an admin knows it as
     * a part of the peer group (named with the member); null when neither.
     */
    private static String getTitle(String memberTopic) {
        Group group = DbManager.getInstance().getGroup(memberTopic);
        if (group != null) {
            return GroupsHelper.getGroupTitle(group);
        }
        String peerGroupId = DbManager.getInstance().getPeerGroupId(memberTopic);
        Group peerGroup = peerGroupId != null ? DbManager.getInstance().getGroup(peerGroupId) : null;
        if (peerGroup == null) {
            return null;
        }
        return GroupsHelper.getGroupTitle(peerGroup,
                DbManager.getInstance().getUser(DbManager.getInstance().getPeerGroupOwner(memberTopic)));
    }
}
