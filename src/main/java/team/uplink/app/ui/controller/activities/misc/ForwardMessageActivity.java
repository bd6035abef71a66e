/*
 * Lets the user pick one or more groups and forward a stored chat message to them. onCreate loads
 * the message and all groups, and a touch listener on the list turns taps and long presses into
 * onItemClicked. That method toggles a group's selection or, for a peer group owned by someone
 * else, hands the forward to ForwardMessageToPeerGroupActivity. Pressing done sends one forward
 * request per selected group and records the ids returned; the MESSAGE_FORWARDED receiver removes
 * each confirmed id, and the screen closes when none remain. A forwarding error broadcast instead
 * hides the progress overlay, and both receivers are registered in onResume and removed in
 * onPause.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageForwardedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ForwardMessageActivity extends BaseActivity implements View.OnClickListener, MessageForwardedHandler, ErrorMessageHandler {
    private CommMessage mMsg;
    /**
     * Set by the first long press; after that, long presses add to the current selection instead
     * of starting a new one.
     */
    private boolean mIsMultiSelect = false;
    private List<Group> mGroups = new ArrayList<>();
    /**
     * Groups chosen for forwarding; refreshAdapter hands this list to the adapter each time,
     * because a long press can replace it with a new instance.
     */
    private List<Group> mSelectedGroups = new ArrayList<>();
    private ShareToGroupsAdapter mAdapter;
    private View mDoneButton;
    ProgressBar mProgressBar;
    /**
     * Shown and hidden together with the progress bar while forwards are pending.
     */
    View mProgressBarInterceptor;
    private String mAction;
    private String mType;

    private MessageForwardedReceiver mMessageForwardedReceiver;
    /**
     * Ids returned by forwardMessage that are still waiting for a confirmation; the screen
     * finishes when this list becomes empty.
     */
    private List<Long> mIds = new ArrayList<>();
    private ErrorMessageReceiver mErrorRcv;
    private boolean mForwarding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);

        String id = null;

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                id = extras.getString("id", null);
            }
        } else {
            id = (String) savedInstanceState.getString("id");
        }

        // If the id is missing or has no stored message, none of the views, the list or the app
        // bar are set up.
        if (id != null) {
            mMsg = DbChatsManager.getMessage(id);

            if (mMsg != null) {

                mDoneButton = (View) findViewById(R.id.done_layout);
                mDoneButton.setOnClickListener(this);

                RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.groups_recycler_view);
                mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
                mRecyclerView.setItemAnimator(null);

                mGroups = DbManager.getInstance().getGroups();

                mAdapter = new ShareToGroupsAdapter(mGroups, mSelectedGroups);
                mRecyclerView.setAdapter(mAdapter);

                mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        onItemClicked(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                        // The first long press discards any selection made with plain taps by
                        // starting a new list, then toggles the pressed row like a tap. For
                        // example, tap A and then long-press B, and the selection is just B.
                        if (!mIsMultiSelect) {
                            mSelectedGroups = new ArrayList<>();
                            mIsMultiSelect = true;
                            mDoneButton.setVisibility(View.GONE);
                            refreshAdapter();
                        }
                        onItemClicked(position);
                    }
                }));
                mProgressBar = findViewById(R.id.progress_bar);
                mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

                initAppBar();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMsg != null) {
            outState.putString("id", String.valueOf(mMsg.getId()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindMessageForwardedReceiver();
        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        unbindMessageForwardedReceiver();
        unbindErrorReceiver();
        super.onPause();
    }


    private void onItemClicked(int position) {
        // Peer groups not owned by the current user are never selected here. Tapping one opens
        // ForwardMessageToPeerGroupActivity with that group's topic and the message id instead.
        if (mGroups.get(position).getGroupType() == GroupType.PEER && !MyUserManager.getInstance().isMyUserId(mGroups.get(position).getOwnerId())) {
            Intent intent = new Intent(MyApplication.getContext(), ForwardMessageToPeerGroupActivity.class);
            intent.putExtra("topic", mGroups.get(position).getTopic());
            intent.putExtra("id", mMsg.getId());
            startActivity(intent);
        } else {
            if (mSelectedGroups.contains(mGroups.get(position))) {
                mSelectedGroups.remove(mGroups.get(position));
            } else {
                mSelectedGroups.add(mGroups.get(position));
            }

            // The done button is visible exactly while at least one group is selected, so toggling
            // off the only selected group hides it again.
            if (mSelectedGroups.size() > 0) {
                mDoneButton.setVisibility(View.VISIBLE);
            } else {
                mDoneButton.setVisibility(View.GONE);
            }

            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        mAdapter.setSelectedGroups(mSelectedGroups);
        mAdapter.setGroups(mGroups);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.forward);

        return true;
    }


    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.forward);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Turns raw touches on the list into item tap and long-press callbacks through a
     * GestureDetector, without consuming the events.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        private GestureDetector mGestureDetector;

        private OnItemClickListener mListener;


        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the tap-up, and
                    // onInterceptTouchEvent fires onItemClick at that moment.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The detector raises the long press itself, so the row is looked up again
                    // from the press coordinates.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        mListener.onItemLongClick(childView, recyclerView.getChildPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());

            // Only events over a row are fed to the detector, and only the one it reports as a
            // completed single tap becomes an item click.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false leaves scrolling and the rows' own touch handling to the
            // RecyclerView.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }


    void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }


    void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    private void bindMessageForwardedReceiver() {
        // A new receiver is created on every resume; because the unbind in onPause clears the
        // field, only one registration exists at a time.
        mMessageForwardedReceiver = new MessageForwardedReceiver();
        mMessageForwardedReceiver.registerHandler(this);
        IntentFilter iFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        iFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(
                mMessageForwardedReceiver, iFilter);

    }


    private void unbindMessageForwardedReceiver() {
        if (mMessageForwardedReceiver != null) {
            mMessageForwardedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMessageForwardedReceiver);
            mMessageForwardedReceiver = null;
        }
    }


    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter iFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        iFilter.setPriority(1000);
        // Forwarding errors arrive on the company prefix plus ERROR_INTENT, and this filter is
        // also given priority 1000.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, iFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }


    @Override
    public void handleMessageForwarded(long id) {
        // The long argument boxes to Long, so this removes the matching id by value instead of
        // calling remove(int); an id not in the list leaves the list unchanged.
        mIds.remove(id);

        // When the last pending forward is confirmed, a short toast tells the user and the screen
        // closes.
        if (mIds.size() == 0) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.message_forwarded);
            finish();
        }
    }


    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType type) {
        // Only forwarding errors are handled; other error types are ignored. The message and the
        // hidden overlay are applied on the UI thread.
        switch (type) {
            case MESSAGE_FORWARDED:
                mForwarding = false;
                mIds.clear();
                runOnUiThread(() -> {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, type);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {

        for (Group group : mSelectedGroups) {
            // Each selected group gets its own forward request. Keeping the id each request
            // returns lets handleMessageForwarded tell when all of them are confirmed: two groups
            // give two ids, and only the second confirmation closes the screen.
            mIds.add(ChatMessageManager.forwardMessage(mMsg.getTopic(), mMsg.getId(), group.getTopic()));
        }

        mForwarding = true;
        // The progress bar and its interceptor stay visible until every forward is confirmed or a
        // forwarding error arrives.
        showProgressBar();
    }
}
