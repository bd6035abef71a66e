/*
 * The peer group counterpart of ForwardMessageActivity: opened with the member topic ("topic") of
 * a peer group the user administers and the id ("id") of a stored message. It lists the peer
 * group's members (ShareToPeerGroupsAdapter) with the member of the given topic preselected; taps
 * toggle members, and done forwards the message to the member topic of each selected member. The
 * screen closes when every forward is confirmed (MESSAGE_FORWARDED); a forwarding error hides the
 * progress overlay and shows the error.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageForwardedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToPeerGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ForwardMessageToPeerGroupActivity extends BaseActivity implements View.OnClickListener,
        MessageForwardedHandler, ErrorMessageHandler {

    /**
     * The stored message to forward, looked up by the "id" extra; mTopic holds the member topic
     * passed under "topic".
     */
    private CommMessage mMsg;
    private String mTopic;
    /**
     * Rows of the list. mSelectedEntries holds the chosen rows and is handed to the adapter
     * together with this list.
     */
    private List<PeerGroupEntry> mEntries = new ArrayList<>();
    private List<PeerGroupEntry> mSelectedEntries = new ArrayList<>();
    private ShareToPeerGroupsAdapter mAdapter;
    private View mDoneButton;
    ProgressBar mProgressBar;
    View mProgressBarInterceptor;

    private MessageForwardedReceiver mMessageForwardedReceiver;
    private ErrorMessageReceiver mErrorRcv;
    /**
     * Ids returned by forwardMessage still waiting for their confirmation.
     */
    private List<Long> mIds = new ArrayList<>();
    /**
     * Maps each pending forward id to the entry it was sent for, so a confirmation can mark that
     * entry as forwarded.
     */
    private Map<Long, PeerGroupEntry> mPendingEntries = new HashMap<>();
    /**
     * Entries whose forward was confirmed. A later Done skips them, so a retry after an error
     * sends only the rest.
     */
    private List<PeerGroupEntry> mForwardedEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);

        // Saved state takes precedence over the intent extras, so after recreation the values
        // written in onSaveInstanceState are used.
        Bundle values = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String id = null;
        if (values != null) {
            id = values.getString("id", null);
            mTopic = values.getString("topic", null);
        }
        mMsg = id != null ? DbChatsManager.getMessage(id) : null;
        String peerGroupId = mTopic != null ? DbManager.getInstance().getPeerGroupId(mTopic) : null;
        // Without the message, or without a peer group for the topic, there is nothing to forward,
        // so the screen closes before any view is set up.
        if (mMsg == null || peerGroupId == null) {
            finish();
            return;
        }

        for (PeerGroupEntry entry : DbManager.getInstance().getPeerGroupEntries(peerGroupId)) {
            // Only the current user's own entry is skipped; entries without a user stay in the
            // list.
            if (entry.getUser() != null && MyUserManager.getInstance().isMyUserId(entry.getUser().getId())) {
                continue;
            }
            mEntries.add(entry);
            // Preselects the entry whose member topic matches the topic the screen was opened
            // with; if none matches, Done starts hidden.
            if (mTopic.equals(entry.getDetail().getTopic())) {
                mSelectedEntries.add(entry);
            }
        }

        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);
        // Done is hidden while nothing is selected, so it can only be tapped with a selection.
        mDoneButton.setVisibility(mSelectedEntries.isEmpty() ? View.GONE : View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.groups_recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        recyclerView.setItemAnimator(null);
        mAdapter = new ShareToPeerGroupsAdapter(mEntries, mSelectedEntries);
        recyclerView.setAdapter(mAdapter);
        // Reuses the item click listener of ForwardMessageActivity; a long press toggles a row
        // just like a tap.
        recyclerView.addOnItemTouchListener(new ForwardMessageActivity.RecyclerItemClickListener(this, recyclerView,
                new ForwardMessageActivity.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        onItemClicked(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        onItemClicked(position);
                    }
                }));

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.forward);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMessageForwardedReceiver = new MessageForwardedReceiver();
        mMessageForwardedReceiver.registerHandler(this);
        IntentFilter forwardedFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        forwardedFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(
                mMessageForwardedReceiver, forwardedFilter);

        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter errorFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, errorFilter);
    }

    @Override
    protected void onPause() {
        // Receivers exist only between onResume and onPause, so confirmations that arrive while
        // the screen is paused are not counted.
        if (mMessageForwardedReceiver != null) {
            mMessageForwardedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMessageForwardedReceiver);
            mMessageForwardedReceiver = null;
        }
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMsg != null) {
            // The message is saved by its id and looked up again in onCreate.
            outState.putString("id", mMsg.getId());
        }
        outState.putString("topic", mTopic);
    }

    private void onItemClicked(int position) {
        // Positions outside the list, such as a negative one, are ignored.
        if (position < 0 || position >= mEntries.size()) {
            return;
        }
        PeerGroupEntry entry = mEntries.get(position);
        if (mSelectedEntries.contains(entry)) {
            mSelectedEntries.remove(entry);
        } else {
            mSelectedEntries.add(entry);
        }
        mDoneButton.setVisibility(mSelectedEntries.isEmpty() ? View.GONE : View.VISIBLE);
        // Only the tapped row is redrawn.
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.forward);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen, whether or not forwards are still pending.
        finish();
    }

    /**
     * Done: one forward request per selected member topic.
     */
    @Override
    public void onClick(View v) {
        // Each selected entry that is not yet confirmed gets a new request, and its id goes into
        // mIds and mPendingEntries. Example: A and B are selected and A was confirmed earlier, so
        // only B is sent.
        for (PeerGroupEntry entry : mSelectedEntries) {
            if (mForwardedEntries.contains(entry)) {
                continue;
            }
            Long fwdId = ChatMessageManager.forwardMessage(mMsg.getTopic(), mMsg.getId(), entry.getDetail().getTopic());
            mIds.add(fwdId);
            mPendingEntries.put(fwdId, entry);
        }
        // When every selected entry has already been forwarded, nothing is sent and the screen
        // closes.
        if (mIds.isEmpty()) {
            finish();
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleMessageForwarded(long id) {
        // A confirmation marks its entry as forwarded even if an error cleared mIds in between.
        PeerGroupEntry entry = mPendingEntries.remove(id);
        if (entry != null) {
            mForwardedEntries.add(entry);
        }
        // The screen closes only when this id was still awaited and was the last one. Example:
        // with ids [5, 6], 5 leaves [6], and 6 leaves [] and closes the screen.
        if (mIds.remove(id) && mIds.size() == 0) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.message_forwarded);
            finish();
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType type) {
        // Only forwarding errors are handled. Clearing mIds means confirmations of requests
        // already sent no longer close the screen, and the next Done sends again for the entries
        // that are not yet confirmed.
        if (type == MessageType.MESSAGE_FORWARDED) {
            runOnUiThread(() -> {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, type);
                mIds.clear();
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
            });
        }
    }
}
