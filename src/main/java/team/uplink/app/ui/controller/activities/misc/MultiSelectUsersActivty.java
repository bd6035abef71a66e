/*
 * Lets the administrator of a peer group write one message to several of its members at once. The
 * intent extra "topic" is the peer group id. The members are listed with ShareToPeerGroupsAdapter;
 * a tap selects or deselects one, and the select-all item of the toolbar selects every member (or,
 * when all are selected, none). Send creates one text message per selected member and sends it to
 * that member's topic of the peer group, then returns to the peer group's list.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToPeerGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class MultiSelectUsersActivty extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the peer group, passed in and saved under the key "topic".
     */
    private String mPeerGroupId;
    /**
     * The peer group's members without the current user.
     */
    private List<PeerGroupEntry> mEntries = new ArrayList<>();
    /**
     * The chosen entries, handed to the adapter together with mEntries; only entries taken from
     * mEntries are ever added.
     */
    private List<PeerGroupEntry> mSelectedEntries = new ArrayList<>();
    private ShareToPeerGroupsAdapter mAdapter;
    private EditText mMessageEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_users);

        // Saved state takes precedence over the extras, so the peer group id survives recreation.
        Bundle values = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (values != null) {
            mPeerGroupId = values.getString("topic", null);
        }
        if (mPeerGroupId == null) {
            finish();
            return;
        }

        // Entries without a user are left out as well, so every row stands for a member.
        for (PeerGroupEntry entry : DbManager.getInstance().getPeerGroupEntries(mPeerGroupId)) {
            if (entry.getUser() != null && !MyUserManager.getInstance().isMyUserId(entry.getUser().getId())) {
                mEntries.add(entry);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.multi_select_users_rv);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        recyclerView.setItemAnimator(null);
        mAdapter = new ShareToPeerGroupsAdapter(mEntries, mSelectedEntries);
        recyclerView.setAdapter(mAdapter);
        // The ForwardMessageActivity click listener is used here too; a long press toggles a row
        // just like a tap.
        recyclerView.addOnItemTouchListener(new ForwardMessageActivity.RecyclerItemClickListener(this, recyclerView,
                new ForwardMessageActivity.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        toggle(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        toggle(position);
                    }
                }));

        mMessageEt = findViewById(R.id.multi_select_users_message_et);
        findViewById(R.id.multi_select_users_send).setOnClickListener(this);

        initAppBar();
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.multi_select_users_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        PeerGroup peerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
        // Falls back to the new broadcast text when no administered peer group with this id is
        // stored.
        getSupportActionBar().setTitle(peerGroup != null ? peerGroup.getTitle() : getString(R.string.screens_new_broadcast));
        getSupportActionBar().setSubtitle(R.string.screens_new_broadcast);
    }

    private void toggle(int position) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= mEntries.size()) {
            return;
        }
        PeerGroupEntry entry = mEntries.get(position);
        if (mSelectedEntries.contains(entry)) {
            mSelectedEntries.remove(entry);
        } else {
            mSelectedEntries.add(entry);
        }
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_select_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow takes the same path as back and reopens the peer group list.
            onBackPressed();
            return true;
        }
        if (id == R.id.action_select_all) {
            // Comparing sizes is enough because the selection only holds entries of mEntries.
            // Example: with 3 members and 3 selected the selection is cleared, with 2 selected all
            // 3 become selected, and with no members it stays empty.
            boolean allSelected = mSelectedEntries.size() == mEntries.size();
            mSelectedEntries.clear();
            if (!allSelected) {
                mSelectedEntries.addAll(mEntries);
            }
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the typed text to every selected member. Without a text or a selection a toast tells
     * what is missing and nothing is sent.
     */
    @Override
    public void onClick(View v) {
        String text = mMessageEt.getText().toString().trim();
        // The selection is checked before the text, so when both are missing only the recipients
        // toast appears.
        if (mSelectedEntries.isEmpty()) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.select_recipients);
            return;
        }
        if (text.length() == 0) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.enter_message);
            return;
        }
        // Each member gets a separate message addressed to their member topic, stored locally
        // before it is sent. Example: 2 selected members give 2 stored and 2 sent messages with
        // the same text.
        for (PeerGroupEntry entry : mSelectedEntries) {
            CommMessage message = CommMessageHelper.createNewTextMessage(text, entry.getDetail().getTopic(), null);
            DbChatsManager.insertMessage(message);
            ChatMessageManager.sendTextMessage(null, message);
        }
        // The text field is emptied, then the screen goes back to the peer group list.
        mMessageEt.setText("");
        onBackPressed();
    }

    /**
     * PeerGroupsActivity closed itself when it opened this screen, so going back opens it again.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PeerGroupsActivity.class);
        // The peer group id goes back under the key "topic".
        intent.putExtra("topic", mPeerGroupId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate, which prefers saved state, can restore the peer group.
        outState.putString("topic", mPeerGroupId);
    }
}
