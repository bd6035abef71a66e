package team.uplink.app.ui.controller.activities.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.chat.PeerGroupMessagesOverviewAdapter;
import team.uplink.app.ui.controller.helper.MessageActionsDialog;

/**
 * The messages of all conversations of one peer group (intent extra "topic" = the peer group id)
 * in one list, newest at the bottom. The stored messages of the member topics are shown page by
 * page; when the stored ones run out while scrolling back, older ones are asked for from the
 * server (messages across peer groups), and the stored pages are read again once they arrived.
 * New messages of the member topics are added while the screen is in front.
 */
public class PeerGroupMessagingOverviewActivity extends MessagesAcrossActivtiy implements LongClickedOnMessageListener,
        MessageHandler {

    /** Load the next older page when the list is scrolled this close to its oldest message. */
    private static final int LOAD_THRESHOLD = 10;

    private String mPeerGroupId;
    private List<String> mTopics;
    private PeerGroupMessagesOverviewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    /** Set while older messages are asked for from the server, until they arrived. */
    private boolean mRequestingOlder;
    /** Set when the server had no older messages of these topics. */
    private boolean mEndReached;

    private MessageReceiver mMessageReceiver;
    private BroadcastReceiver mMessagesAcrossReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peer_group_messaging_overview);

        Bundle values = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (values != null) {
            mPeerGroupId = values.getString("topic", null);
        }
        if (mPeerGroupId == null) {
            finish();
            return;
        }
        mTopics = DbManager.getInstance().getPeerGroupTopics(mPeerGroupId);

        mAdapter = new PeerGroupMessagesOverviewAdapter(new ArrayList<>(), this, new MediaClickListener(),
                MessageActionsDialog.forwardClickListener(this), new OnQuoteClickListener());
        mRecyclerView = findViewById(R.id.peer_group_overview_rv);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - LOAD_THRESHOLD) {
                    loadOlderMessages();
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.peer_group_overview_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        PeerGroup peerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
        getSupportActionBar().setTitle(peerGroup != null ? peerGroup.getTitle() : getString(R.string.overview));
        getSupportActionBar().setSubtitle(R.string.overview);

        loadOlderMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMessageReceiver = new MessageReceiver();
        mMessageReceiver.registerHandler(this);
        IntentFilter messageFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        messageFilter.setPriority(1000);
        registerReceiver(mMessageReceiver, messageFilter, MessageBroadcaster.BROADCAST_PERMISSION, null);

        mMessagesAcrossReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(() -> {
                    mRequestingOlder = false;
                    mEndReached = !addStoredOlderMessages();
                });
            }
        };
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMessagesAcrossReceiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGES_ACROSS_PEER_INTENT"));
    }

    @Override
    protected void onPause() {
        if (mMessageReceiver != null) {
            mMessageReceiver.unregisterHandler(this);
            unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        if (mMessagesAcrossReceiver != null) {
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMessagesAcrossReceiver);
            mMessagesAcrossReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
    }

    /**
     * Shows the next stored page; when there is none, asks the server for the messages older than
     * the oldest one shown (one request at a time, none after the server had no more).
     */
    private void loadOlderMessages() {
        if (!addStoredOlderMessages() && !mRequestingOlder && !mEndReached) {
            mRequestingOlder = true;
            ChatMessageManager.allocateMessagesAcross(null, MyUserManager.getInstance().getUserId(),
                    mAdapter.getOldestTimestamp());
        }
    }

    /**
     * Appends the next stored page of the member topics; false when there was none.
     */
    private boolean addStoredOlderMessages() {
        if (mTopics.isEmpty()) {
            return false;
        }
        List<CommMessage> page = DbChatsManager.getMessagesFromTopics(mTopics, mAdapter.getItemCount(), true);
        return mAdapter.addOlderMessages(page) > 0;
    }

    @Override
    public void handleMessage(final CommMessage message) {
        if (mTopics.contains(message.getTopic())) {
            runOnUiThread(() -> {
                if (mAdapter.getMessageWithId(message.getId()) == null) {
                    mAdapter.addNewerMessage(message);
                    if (mLayoutManager.findFirstVisibleItemPosition() <= 1) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    @Override
    public void onLongClickedOnMessage(String messageId, String userId) {
        MessageActionsDialog.show(this, messageId, userId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opened from a notification as the only screen of its task, back leads to the peer group's
     * list.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, PeerGroupsActivity.class);
            intent.putExtra("topic", mPeerGroupId);
            startActivity(intent);
        }
        finish();
    }
}
