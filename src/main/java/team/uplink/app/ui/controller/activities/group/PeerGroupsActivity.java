/*
 * Shows the members of one peer group as a searchable list, loaded from the local database for the
 * group id that arrives as the "topic" intent extra or from the saved state bundle. Every load
 * removes the current user's own entry and, if any entries remain, puts a synthetic "all" entry at
 * the top labelled with the overview string. While the screen is resumed, a system broadcast
 * receiver rebuilds the list from the database on each chat message, and a local receiver swaps in
 * fresh user data on each user update. Tapping a row runs a storage permission check and then
 * opens a chat screen for the tapped group id. Tapping a row's image opens that user's profile.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingOverviewActivity;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.group.PeerGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class PeerGroupsActivity extends BaseActivity implements MessageHandler, UserUpdatedHandler, View.OnClickListener,
        SearchView.OnQueryTextListener {
    /**
     * Used only for the toolbar title; stays null if the database has no admin group for the id,
     * and then the title is left unset.
     */
    private PeerGroup mPeerGroup = null;
    private String mPeerGroupId;
    /**
     * Master list that search filters and empty queries restore from; when not empty, index 0 is
     * the synthetic "all" entry built in onCreate, onResume and handleMessage.
     */
    private List<PeerGroupEntry> mAllEntries;
    RecyclerView mRecyclerView;
    private PeerGroupsAdapter mGroupsAdapter;
    private UserUpdatedReceiver mUserUpdatedReceiver;
    private MessageReceiver mMsgReceiver;
    private ErrorMessageReceiver mErrorMsgRcv;
    private SearchView mSearchView;
    /**
     * Current search text; queryPeerGroupEntries reads it, and the text listeners set it before
     * calling doSearch.
     */
    private String mSearchQueryString;
    private MyScrollListener mOnScrollListener;

    /**
     * Set at the end of onCreate and cleared at the end of every onResume, so only the first
     * onResume after creation skips reloading the list that onCreate just loaded.
     */
    private boolean mOnCreateCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_peer_groups_overview);

        mPeerGroupId = null;
        // A fresh launch takes the id from the intent extras; a recreated activity takes it from
        // the saved bundle.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
            }
        } else {
            mPeerGroupId = savedInstanceState.getString("topic");
        }

        if (mPeerGroupId != null) {
            mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);

            // The loop stops at the first entry whose user id is the current user's, so the index
            // shift caused by remove never matters; for example [A, me, B] becomes [A, B].
            mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);
            for(int i = 0; i < mAllEntries.size(); i++) {
                if(MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                    mAllEntries.remove(i);
                    break;
                }
            }
            // The synthetic entry borrows the group from the first real entry, so it needs at
            // least one entry to exist; for example [A, B] becomes [all, A, B], and an empty list
            // stays empty with no overview row.
            if(mAllEntries.size() > 0) {
                mAllEntries.add(0,
                        new PeerGroupEntry(
                                new AdminPeerGroupDetail(
                                        mPeerGroupId,
                                        "all"), mAllEntries.get(0).getGroup(),
                                new User(
                                        "all",
                                        MyApplication.getContext().getString(R.string.overview),
                                        null, null, null, UserType.USER, -1L, UserRole.USER, "", "", UserState.ABSENT)));
            }

            mRecyclerView = findViewById(R.id.peer_groups_overview_recycler_view);
            mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
            // With no item animator, adapter updates redraw rows without any change animation.
            mRecyclerView.setItemAnimator(null);

            // The adapter gets its own list instance, so later add or remove calls on mAllEntries
            // do not change it; the PeerGroupEntry objects inside are the same ones, though.
            mGroupsAdapter = new PeerGroupsAdapter(mPeerGroupId, new ArrayList<>(mAllEntries), this, new OnImageClickedListener());
            mRecyclerView.setAdapter(mGroupsAdapter);

            mSearchView = findViewById(R.id.peer_groups_search_sv);
            mSearchQueryString = "";
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setFocusable(true);
            mSearchView.setOnQueryTextListener(this);
            // Clearing focus and forcing the soft input hidden keeps the keyboard closed when the
            // screen opens, even though the search field is not iconified.
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            initAppBar();
            mOnCreateCalled = true;
        } else {
            // Calling finish inside onCreate skips onStart and onResume, so onResume never reaches
            // the unset mRecyclerView when no id was given.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are bound here and unbound in onPause, so messages and user updates are
        // handled only while the screen is in the foreground.
        bindMessageReceiver();
        bindUserUpdatedReceiver();

        // The listener is created once and reused, so removeOnScrollListener in onPause removes
        // the same instance that was added here.
        if(mOnScrollListener == null)
            mOnScrollListener = new MyScrollListener();
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // When returning to an existing screen, the list is rebuilt from the database because
        // messages or updates may have arrived while paused; here the adapter gets mAllEntries
        // itself rather than a copy.
        if(!mOnCreateCalled) {
            mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);
            for(int i = 0; i < mAllEntries.size(); i++) {
                if(MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                    mAllEntries.remove(i);
                    break;
                }
            }
            if(mAllEntries.size() > 0) {
                mAllEntries.add(0,
                        new PeerGroupEntry(
                                new AdminPeerGroupDetail(
                                        mPeerGroupId,
                                        "all"), mAllEntries.get(0).getGroup(),
                                new User(
                                        "all",
                                        MyApplication.getContext().getString(R.string.overview),
                                        null, null, null, UserType.USER, -1L, UserRole.USER, "", "")));
            }
            mGroupsAdapter.update(mAllEntries);
        }
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {
        unbindMessageReceiver();
        unbindUserUpdatedReceiver();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    /**
     * A new receiver is created on each resume. The action is the company prefix plus "MSG_REC",
     * priority 1000 places it early among ordered broadcast receivers, and the permission argument
     * limits delivery to senders holding that permission.
     */
    private void bindMessageReceiver() {
        mMsgReceiver = new MessageReceiver();
        mMsgReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        filter.setPriority(1000);
        this.registerReceiver(mMsgReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    /**
     * The null check and the reset to null make a repeated unbind do nothing.
     */
    private void unbindMessageReceiver() {
        if (mMsgReceiver != null) {
            mMsgReceiver.unregisterHandler(this);
            this.unregisterReceiver(mMsgReceiver);
            mMsgReceiver = null;
        }
    }

    /**
     * Unlike the message receiver, this one is registered on the app's
     * OrderEnabledLocalBroadcastManager with the prefix plus "UPDATEUSER_ADMIN_INTENT", not with
     * the system.
     */
    private void bindUserUpdatedReceiver() {
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        mUserUpdatedReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserUpdatedReceiver, filter);
    }

    private void unbindUserUpdatedReceiver() {
        if (mUserUpdatedReceiver != null) {
            mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.peer_groups, menu);
        // The title is set again after the menu is inflated, in addition to initAppBar.
        if(mPeerGroup != null) {
            getSupportActionBar().setTitle(mPeerGroup.getTitle());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Opens multi-select with the same topic and finishes this screen, so back from there does
        // not return here.
        if(id == R.id.action_new_broadcast) {
            Intent intent = new Intent(this, MultiSelectUsersActivty.class);
            intent.putExtra("topic", mPeerGroupId);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.peer_groups_overview_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(mPeerGroup != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(mPeerGroup.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, back first starts MainActivity on the
        // groups page, so the user lands in the app instead of leaving it.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
            startActivity(intent);
        }
        finish();
    }

    private void hideSofKeyboard(IBinder windowToken) {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Filters only when a query string and the adapter both exist; the adapter receives the new
     * filtered list from queryPeerGroupEntries.
     */
    private void doSearch() {
        if(mSearchQueryString != null) {
            if (mGroupsAdapter != null) {
                mGroupsAdapter.update(queryPeerGroupEntries());
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(query != null) {
            mSearchQueryString = query;
            if (query.length() > 0) {
                // Clearing the field after a submit calls onQueryTextChange with "", which resets
                // the list to all entries, so the query is restored and searched after.
                mSearchView.setQuery("", false);
                mSearchQueryString = query;
                doSearch();
            } else {
                // An empty submit restores the hint and shows a fresh copy of all entries,
                // including the "all" row.
                mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_peer_groups));
                mGroupsAdapter.update(new ArrayList<>(mAllEntries));
            }
            // The keyboard is hidden after every non-null submit, whether the query was empty or
            // not.
            hideSofKeyboard(mSearchView.getWindowToken());
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(newText != null) {
            mSearchQueryString = newText;
            if (newText.length() > 0) {
                doSearch();
            } else {
                mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_peer_groups));
                mGroupsAdapter.update(new ArrayList<>(mAllEntries));
            }
        }
        return true;
    }

    /**
     * Case-insensitive substring match on the user's name, using the default locale; entries with
     * no user or no name are skipped. The synthetic entry is excluded by its owner id "all", so a
     * query such as "ov" never returns the overview row.
     */
    private List<PeerGroupEntry> queryPeerGroupEntries() {
        List<PeerGroupEntry> filteredValues = new ArrayList<>();
        for (PeerGroupEntry value : mAllEntries) {
            if(mSearchQueryString != null && value.getUser() != null &&
                    value.getUser().getName() != null &&
                    value.getUser().getName().toLowerCase().contains(mSearchQueryString.toLowerCase()) &&
                    !value.getDetail().getOwnerId().equals("all"))
                filteredValues.add(value);
        }

        return filteredValues;
    }

    @Override
    public void onClick(View view) {
        // Without write permission, Dexter asks for it first, and navigation happens only on
        // grant. In both branches a missing read permission is requested with code 42, but
        // navigation does not wait for that answer.
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(PeerGroupsActivity.this, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                }, 42);
                            }

                            // The tapped view's tag is expected to hold the group id as a String.
                            String group_id = (String) view.getTag();
                            goToGroupActivity(group_id);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial only a short toast is shown, and no screen is opened.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing the request lets the system dialog appear with no custom
                            // rationale screen.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 42);
            }
            String group_id = (String) view.getTag();
            goToGroupActivity(group_id);
        }
    }

    /**
     * A group with no owner opens the messaging overview, and a group owned by another user opens
     * that chat. A group owned by the current user starts nothing.
     */
    private void goToGroupActivity(String group_id) {
        Intent intent;
        String owner_id = DbManager.getInstance().getPeerGroupOwner(group_id);
        if(owner_id == null) {
            intent = new Intent(MyApplication.getContext(), PeerGroupMessagingOverviewActivity.class);
            intent.putExtra("topic", group_id);
            startActivity(intent);
        } else if(!MyUserManager.getInstance().isMyUserId(owner_id)) {
            intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
            intent.putExtra("topic", group_id);
            startActivity(intent);
        }
    }

    @Override
    public void handleMessage(CommMessage message) {
        if (mPeerGroupId != null) {
            mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);
            for(int i = 0; i < mAllEntries.size(); i++) {
                if(MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                    mAllEntries.remove(i);
                    break;
                }
            }
            if(mAllEntries.size() > 0) {
                mAllEntries.add(0,
                        new PeerGroupEntry(
                                new AdminPeerGroupDetail(
                                        mPeerGroupId,
                                        "all"), mAllEntries.get(0).getGroup(),
                                new User(
                                        "all",
                                        MyApplication.getContext().getString(R.string.overview),
                                        null, null, null, UserType.USER, -1L, UserRole.USER, "", "")));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGroupsAdapter.update(new ArrayList<>(mAllEntries));
                }
            });
        }
    }

    @Override
    public void handleUserUpdated(String userID) {
        for (int i = 0; i < mAllEntries.size(); i++) {
            if (mAllEntries.get(i).getUser() != null && userID.equals(mAllEntries.get(i).getUser().getId())) {
                final User u = DbManager.getInstance().getUser(userID);
                mAllEntries.get(i).setUser(u);
                runOnUiThread(() -> mGroupsAdapter.updateUser(u));
                break;
            }
        }
    }

    public void onQueryFocusChanged(View view, boolean newFocus) {

    }

    /**
     * The user id is read from a tag keyed by R.string.group_image_tag; a view without that tag
     * does nothing.
     */
    public class OnImageClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String uid = (String) view.getTag(R.string.group_image_tag);
            if (uid != null) {
                Intent intent = new Intent(PeerGroupsActivity.this, UserProfileActivity.class);
                intent.putExtra("userId", uid);
                startActivity(intent);
            }
        }
    }

    /**
     * Pauses Glide image requests while the list moves and resumes them once it is still, which
     * keeps image loading off the scroll.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // onScrolled can also be called with a dy of zero, for example after a layout pass,
            // and that case resumes the requests.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reaching the idle state always resumes requests, even if the last onScrolled call
            // had paused them.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }
}
