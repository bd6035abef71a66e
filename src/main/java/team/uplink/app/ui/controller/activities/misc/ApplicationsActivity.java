/*
 * Shows a filterable, paged list of applications and keeps it in step with server messages. Lists
 * come from the local database or, when a filter is set or on swipe refresh, from
 * ApplicationsManager requests. Their answers arrive through broadcast receivers that are bound in
 * onResume and unbound in onPause, and the handler callbacks hop to the UI thread to change the
 * ApplicationsAdapter. setUpdating clears the list and starts a fresh first-page load, and the
 * scroll listener fetches older pages near the bottom. A five-second timer hides the refresh
 * spinner if no answer arrives, and the state and tag spinners set the filter fields that every
 * load reads.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.GetApplicationsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;
import team.uplink.app.mqtt.handler.application.ApplicationDeletedHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.handler.application.GetApplicationsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.adapters.application.ApplicationsAdapter;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;
import team.uplink.app.ui.controller.adapters.application.TagSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Acts as the handler for all five receivers, so each receiver's registerHandler(this) routes its
 * parsed message back into the matching handle method here.
 */
public class ApplicationsActivity extends BaseActivity implements GetApplicationsHandler,
                                                                  ApplicationCreatedHandler,
                                                                  ApplicationUpdatedHandler,
                                                                  ApplicationDeletedHandler,
                                                                  ErrorMessageHandler {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private Spinner mStatesSpinner;
    private StatesSpinAdapter mStateSpinAdapter;
    private Spinner mTagsSpinner;
    private TagSpinAdapter mTagSpinAdapter;

    /**
     * Snapshots taken in MyOnScrollListener.onScrolled and used only there to decide whether the
     * bottom of the list is near.
     */
    private int                 mVisibleItemCount;
    private int                 mTotalItemCount;
    private int                 mFirstVisibleItem;
    /**
     * Item count at the time the last page request was issued; a later count above it means that
     * page has arrived. It is reset to 0 whenever the list is cleared or replaced.
     */
    private int                 mMessagesPreviousTotal = 0;
    /**
     * True while a page request is outstanding, so that scrolling does not fire a second request
     * for the same page.
     */
    private boolean             mLoadingItems          = true;
    /**
     * Set to false once a page comes back empty, or the local database has nothing more to offer,
     * which stops further paging until the next full reload.
     */
    private boolean             mMoreItemsAvailable;
    /**
     * Re-entry guard for onScrolled, so that a nested scroll callback while one is being evaluated
     * does nothing.
     */
    private boolean             mMutex;
    private MyOnScrollListener  mOnScrollListener;
    private SwipeRefreshListener mSwipeRefreshListener;

    private GetApplicationsReceiver      mApplicationsReceiver;
    private ApplicationCreatedReceiver   mApplicationCreatedReceiver;
    private ApplicationUpdatedReceiver   mApplicationUpdatedReceiver;
    private ApplicationDeletedReceiver   mApplicationDeletedReceiver;
    private ErrorMessageReceiver            mErrorRcv;
    private boolean                         mOnCreateCalled;
    /**
     * The current spinner filters. Null means the "all" entry at position 0, and either one being
     * non-null forces server loading in getApplications.
     */
    private ApplicationState                mCurrentState;
    private Tag                             mCurrentTag;
    /**
     * Topic whose state change was sent last; handleErrorMessage redraws that row if the request
     * fails.
     */
    private String                          mTopicUpdating;

    // timer to refresh UI if necessary
    private Timer mRefreshTimer;
    /**
     * The pending five-second task that hides the refresh spinner; startRefreshTimer replaces both
     * fields and stopRefreshTimer cancels them.
     */
    private TimerTask mRefreshTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applications);

        mRecyclerView = findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // create adapter with empty list
        final OnClickedOnApplicationListener listener = new OnClickedOnApplicationListener();
        final OnCommentClickedListener commentListener = new OnCommentClickedListener();
        // The adapter starts with a null list; the first data comes from the setUpdating call at
        // the end of onCreate.
        mRecyclerView.setAdapter(new ApplicationsAdapter(null, true, listener, commentListener,
                new OnStateChangedListener()));

        mSwipeRefreshLayout = findViewById(R.id.srl);

        initAppBar();
        initSpinners();
        // Spinners are set up before this call, so the first load already reads the initial null
        // filters.
        setUpdating();
        // Tells the first onResume after creation not to reload again, because setUpdating has
        // just been scheduled.
        mOnCreateCalled = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.applications);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.applications);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initSpinners() {

        // states spinner
        List<ApplicationState> statesList = DbApplicationsManager.getAllApplicationStates();
        // An extra "all" entry is put in front so that position 0 means no state filter; the
        // listener below maps it to null instead of to this item.
        statesList.add(0, new ApplicationState(MyApplication.getContext().getString(R.string.all),
                MyApplication.getContext().getString(R.string.all)));
        mStateSpinAdapter = new StatesSpinAdapter(this, R.layout.spinner_text_item, statesList, false, false);

        mStatesSpinner = findViewById(R.id.states_spinner);
        mStatesSpinner.setAdapter(mStateSpinAdapter);
        // The initial selection is set before the listener is attached, so this call itself does
        // not go through the listener's reload.
        mStatesSpinner.setSelection(0, false);
        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any change of state selection clears the list and reloads from the first page
                // with the new filter.
                if (position == 0) {
                    mCurrentState = null;
                } else {
                    mCurrentState = mStateSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // tags spinner
        List<Tag> tagsList = DbTagsManager.getMyTags(false);
        // Same "all" entry as for states, with a null third argument and the DEFAULT tag type, so
        // that position 0 stands for no tag filter.
        tagsList.add(0, new Tag(MyApplication.getContext().getString(R.string.all),
                MyApplication.getContext().getString(R.string.all), null, TagType.DEFAULT));
        mTagSpinAdapter = new TagSpinAdapter(this, R.layout.spinner_text_item, tagsList);

        mTagsSpinner = findViewById(R.id.tags_spinner);
        mTagsSpinner.setAdapter(mTagSpinAdapter);
        mTagsSpinner.setSelection(0, false);
        mTagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the tag filter; any other position filters by that single tag,
                // which getApplications sends as a one-element id list.
                if (position == 0) {
                    mCurrentTag = null;
                } else {
                    mCurrentTag = mTagSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        ((ApplicationsAdapter) mRecyclerView.getAdapter()).removeListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are created new on each resume and dropped in onPause, so server answers are
        // only handled while the screen is in the foreground.
        bindGetApplicationsReceiver();
        bindApplicationCreatedReceiver();
        bindApplicationUpdatedReceiver();
        bindApplicationDeletedReceiver();
        bindErrorReceiver();
        // The scroll listener object is kept across pauses and only re-added here; onPause removes
        // it again, so it is attached at most once.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new SwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // On later resumes the list may be stale, so any running spinner and timer are stopped and
        // a full reload from the first page is started.
        if (!mOnCreateCalled) {
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                setUpdating();
            }
        }
        // Cleared on every resume so that only the resume directly after onCreate skips the
        // reload.
        mOnCreateCalled = false;
        // Clears pending application notifications because the list is now on screen.
        NotificationsManager.getInstance().resetNotifications(NotificationsManager.APPLICATIONS_INDEX);
    }

    @Override
    public void onPause() {
        super.onPause();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        // Dropped so that onResume builds a fresh refresh listener.
        mSwipeRefreshListener = null;
        unbindGetApplicationsReceiver();
        unbindApplicationCreatedReceiver();
        unbindApplicationUpdatedReceiver();
        unbindApplicationDeletedReceiver();
        unbindErrorReceiver();
    }

    /**
     * Picks between a server request and the local database. A swipe refresh (refreshData true) or
     * any active filter always asks the server, with the tag as a one-element list and the state
     * id. Without filters, the local database is read first with the current adapter item count,
     * and the server is asked only when the database returns nothing and more may exist.
     */
    private void getApplications(long timestamp, boolean refreshData) {
        if (refreshData || mCurrentState != null || mCurrentTag != null) {
            List<String> tagIds = null;
            if (mCurrentTag != null) {
                tagIds = new ArrayList<>();
                tagIds.add(mCurrentTag.getId());
            }
            String stateId = null;
            if (mCurrentState != null) {
                stateId = mCurrentState.getId();
            }
            // The answer is not returned here; it arrives later through GetApplicationsReceiver
            // and handleApplications, which appends it via addOlderItems.
            ApplicationsManager.getApplications(null, timestamp, tagIds, stateId);
        } else {
            List<Application> al = DbApplicationsManager.getApplications(4102358400000000L,
                    mRecyclerView.getAdapter().getItemCount());
            // An empty local result ends paging only for an older-page request on a short list.
            // For example, with 30 items shown and an older timestamp it stops, while with 60
            // items, or on a first-page request, it asks the server without filters.
            if (al.size() == 0) {
                if (timestamp != 4102358400000000L && mRecyclerView.getAdapter().getItemCount() < 50) {
                    if (mSwipeRefreshLayout != null) {
                        stopRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mMoreItemsAvailable = false;
                    mLoadingItems = false;
                } else {
                    ApplicationsManager.getApplications(null, timestamp, null,
                            null);
                }
            } else {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The fixed timestamp 4102358400000000L marks a first-page load, so those rows
                    // go in as newer items; any other timestamp comes from getOldestTimestamp and
                    // its rows are appended as older ones.
                    if (timestamp == 4102358400000000L) {
                        ((ApplicationsAdapter) mRecyclerView.getAdapter()).addNewerItems(al);
                    } else {
                        ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItems(al);
                    }
                }
                // The local path answers at once, so the loading flag is cleared here instead of
                // in addOlderItems.
                mLoadingItems = false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow in the toolbar acts like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the adapter to refresh the row for this topic; the type checks make it a no-op if the
     * list view is not set up.
     */
    public void updateApplication(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateItem(topic);
        }
    }

    /**
     * Replaces the whole list with a fresh result and restarts paging counts; an empty result
     * turns off further paging.
     */
    public void update(List<Application> al) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            mMessagesPreviousTotal = 0;
            mMoreItemsAvailable = al.size() > 0;
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateList(al);
            }
        }
    }

    /**
     * Inserts one application into the adapter; handleApplicationCreated has already checked it
     * against the current filters.
     */
    public void addApplication(Application application) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItem(application);
        }
    }

    /**
     * Appends a page of older rows from a server answer. An empty page sets mMoreItemsAvailable to
     * false, so the scroll listener stops asking for more.
     */
    public void addOlderItems(List<Application> al) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            mMoreItemsAvailable = al.size() > 0;
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItems(al);
            }
            mLoadingItems = false;
        }
    }

    /**
     * Starts a full reload. It empties the adapter and resets paging so the next page counts from
     * zero, then after 50 ms starts the spinner timeout, shows the spinner and loads the first
     * page with refreshData false.
     */
    public void setUpdating() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            mLoadingItems = true;
            mMoreItemsAvailable = true;
            mSwipeRefreshLayout.postDelayed(() -> {
                    startRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(true);
                    getApplications(4102358400000000L, false);
            }, 50);
        }
    }

    /**
     * Reads the row's title before removing it so the toast can name it; if the topic is not in
     * the list, no toast is shown and removeItem is still called.
     */
    public void deleteApplication(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            Application a = ((ApplicationsAdapter) mRecyclerView.getAdapter()).getItem(topic);
            if (a != null) {
                Toaster.showToastShort(findViewById(android.R.id.content),
                        String.format(MyApplication.getContext().getString(R.string.application_deleted), a.getTitle()));
            }
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).removeItem(topic);
        }
    }

    /**
     * Row-click callback handed to the adapter; opens the detail activity for the clicked topic.
     */
    public class OnClickedOnApplicationListener {
        public void onClickedOnApplication(String appTopic) {
            // A null topic is ignored instead of opening the application.
            if (appTopic == null) {
                return;
            }
            final Intent i = new Intent(MyApplication.getContext(), ApplicationActivity.class);
            i.putExtra("topic", appTopic);
            startActivity(i);
        }
    }

    /**
     * Comment-button callback handed to the adapter; opens the chat through goToChat, which checks
     * storage permissions first.
     */
    public class OnCommentClickedListener {
        public void onClickedOnComment(String appTopic) {
            if (appTopic == null) {
                return;
            }
            goToChat(appTopic);
        }
    }

    /**
     * State-change callback handed to the adapter. The topic must exist in the local database,
     * otherwise nothing is sent.
     */
    public class OnStateChangedListener {
        public void onStateChanged(String appTopic, String newState) {
            if (appTopic == null || newState == null) {
                return;
            }
            Application a = DbApplicationsManager.getApplicationWithTopic(appTopic);
            if (a == null) {
                return;
            }
            // mark item updating
            mTopicUpdating = appTopic;
            ApplicationsManager.updateApplicationState(null, appTopic, newState);
        }
    }

    /**
     * Pauses Glide image loading while the list moves and resumes it when scrolling stops. It also
     * drives the paging of older items.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // While a page is loading, the flag clears only once the item count has grown past
                // the count at request time; until then no new request is made.
                if (mLoadingItems) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else {
                    // Loads more when ten or fewer items lie below the visible ones. For example,
                    // with 40 items, the first visible at 25 and 6 visible, 40 - 31 = 9, so the
                    // next page is requested starting from the oldest timestamp shown.
                    if (mMoreItemsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10) {
                        mLoadingItems = true;
                        // start loading next set of older data
                        getApplications(((ApplicationsAdapter) mRecyclerView.getAdapter()).getOldestTimestamp(),
                                false);
                        // Remembered so that the loading branch above can tell when the requested
                        // page has been added.
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Covers the case where the last onScrolled call had a nonzero dy and left requests
            // paused.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

    /**
     * Pull-to-refresh handler. Unlike setUpdating, it passes refreshData true, so the list always
     * comes from the server even without filters.
     */
    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // With no connection, the current list is kept, the spinner is hidden and a toast
            // explains why.
            if (ConnectionDetector.isConnected()) {
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).clear();
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;
                mSwipeRefreshLayout.postDelayed(() -> {
                    startRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(true);
                    getApplications(4102358400000000L, true);
            }, 50);
            } else {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }

    /* Receivers and broadcast handling */

    private void bindGetApplicationsReceiver() {
        mApplicationsReceiver = new GetApplicationsReceiver();
        mApplicationsReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"GET_APPLICATIONS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registered with the app's own OrderEnabledLocalBroadcastManager at high priority, so
        // ordered delivery can reach this receiver early.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mApplicationsReceiver, filter);
    }

    /**
     * Safe to call twice: the null check and the reset to null make a second call do nothing.
     */
    private void unbindGetApplicationsReceiver() {
        if (mApplicationsReceiver != null) {
            mApplicationsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mApplicationsReceiver);
            mApplicationsReceiver = null;
        }
    }

    private void bindApplicationCreatedReceiver() {
        mApplicationCreatedReceiver = new ApplicationCreatedReceiver();
        mApplicationCreatedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"CREATE_APPLICATION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Unlike the other receivers, this one registers with the system broadcast mechanism and
        // requires the sender to hold the given permission; its unbind therefore uses
        // unregisterReceiver on the activity.
        registerReceiver(mApplicationCreatedReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    private void unbindApplicationCreatedReceiver() {
        if (mApplicationCreatedReceiver != null) {
            mApplicationCreatedReceiver.unregisterHandler(this);
            unregisterReceiver(mApplicationCreatedReceiver);
            mApplicationCreatedReceiver = null;
        }
    }

    private void bindApplicationUpdatedReceiver() {
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"UPDATE_APPLICATION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mApplicationUpdatedReceiver, filter);
    }

    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    private void bindApplicationDeletedReceiver() {
        mApplicationDeletedReceiver = new ApplicationDeletedReceiver();
        mApplicationDeletedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"DELETE_APPLICATION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mApplicationDeletedReceiver, filter);
    }

    private void unbindApplicationDeletedReceiver() {
        if (mApplicationDeletedReceiver != null) {
            mApplicationDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mApplicationDeletedReceiver);
            mApplicationDeletedReceiver = null;
        }
    }

    /**
     * Server errors for any request come in through this receiver; handleErrorMessage decides
     * which ones to show.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleApplications(final List<Application> applications) {
        runOnUiThread(() -> addOlderItems(applications));
    }

    @Override
    public void handleApplicationCreated(final Application application) {
        // New applications are added only if they match the current state filter by id and, when a
        // tag is selected, carry that tag; other ones are dropped.
        if ((mCurrentState == null || mCurrentState.getId().equals(application.getState().getId())) &&
                (mCurrentTag == null || application.getTags().contains(mCurrentTag))) {
            runOnUiThread(() -> addApplication(application));
        }
    }

    @Override
    public void handleApplicationDeleted(final String applicationId) {
        // The received value is passed on as the topic key the adapter uses to find the row.
        runOnUiThread(() -> deleteApplication(applicationId));
    }

    @Override
    public void handleApplicationUpdated(final Application application) {
        // A successful update redraws the changed row and confirms it with a toast.
        runOnUiThread(() -> {
            updateApplication(application.getTopic());
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.application_state_updated);
        });
    }

    @Override
    public void handleErrorMessage(final StatusCode statusCode, final MessageType messageType) {
        runOnUiThread(() -> {
            // With or without a connection, the handling is the same: a failed state update
            // redraws the remembered row so it shows its stored state again, and list-load errors
            // are shown. Other message types are ignored.
            switch (statusCode) {
                case NO_CONNECTION:
                    switch (messageType) {
                        case UPDATE_APPLICATION_STATE:
                            ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateItem(mTopicUpdating);
                            mTopicUpdating = null;
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                            break;
                        case APPLICATIONS:
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                            break;
                        // ignore other errors which occured while no connection
                    }
                    break;
                default:
                    switch (messageType) {
                        case UPDATE_APPLICATION_STATE:
                            ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateItem(mTopicUpdating);
                            mTopicUpdating = null;
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                            break;
                        case APPLICATIONS:
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                            break;
                    }
                    break;
            }
        });
    }

    /**
     * Opens the chat for a topic after making sure write storage access is granted; if it is
     * missing, Dexter asks for it first and a denial only shows a toast.
     */
    private void goToChat(String topic) {
        // request storage permissions before opening the chat
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // Read access is requested as well, but the chat is started right away
                            // without waiting for that answer.
                            if (ContextCompat.checkSelfPermission(ApplicationsActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ApplicationsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }
                            final Intent i = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                            i.putExtra("topic", topic);
                            startActivity(i);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Lets the system dialog appear without showing any extra explanation
                            // first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(ApplicationsActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ApplicationsActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }
            final Intent i = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            i.putExtra("topic", topic);
            startActivity(i);
        }
    }

    /* Timer handlers */
    private void startRefreshTimer() {
        // create a Handler instance
        final Handler handler = new Handler();
        // Runs five seconds after a load starts and hides the spinner if no answer has stopped it
        // by then.
        final Runnable updateUIRunnable = () -> {
            if (mSwipeRefreshLayout != null) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    // The timer is stopped before the spinner is hidden. Each start cancels the
                    // earlier timer, so only one is ever pending.
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // cancel any earlier timer before replacing it
        stopRefreshTimer();

        // create Timer object
        mRefreshTimer = new Timer();

        // create TimerTask object
        mRefreshTimerTask = new TimerTask() { // executed when the timer fires

            // TimerTask runs on the Timer's own thread, so the view change is handed to the
            // handler instead of being done here.
            public void run() { // hand the UI update over to the handler's thread
                handler.post(updateUIRunnable);
            }
        };

        // One-shot: fires once after 5000 ms and is not repeated.
        mRefreshTimer.schedule(mRefreshTimerTask, 5000);
    }

    /**
     * Cancelling both the task and the Timer ends the Timer's background thread; both null checks
     * allow calls before any timer has started.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimerTask != null)
            mRefreshTimerTask.cancel();
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
    }
}
