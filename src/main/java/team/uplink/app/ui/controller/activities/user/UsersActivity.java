/*
 * Shows a searchable list of users with the USER role and opens a user's profile on tap. onCreate
 * wires the adapter, recycler view and search view. onResume registers a users receiver on the
 * ordered local broadcast manager, with this activity as its handler, and onPause removes it, so
 * the handler is attached only between those two calls. Each refresh, query edit and restart
 * either re-runs the database search with the current query text or calls the adapter's update. A
 * scroll listener pauses Glide image requests while the list moves and resumes them when it stops.
 */
package team.uplink.app.ui.controller.activities.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.listeners.UserLongClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.user.UsersAdapter;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class UsersActivity extends BaseActivity implements UsersHandler, UserClickedListener, UserLongClickedListener, SearchView.OnQueryTextListener {

    RecyclerView mRecyclerView;

    private SearchView mSearchView;
    private MyScrollListener mOnScrollListener;
    private UsersAdapter mUsersAdapter;
    private ErrorMessageReceiver mErrorMsgRcv;
    private UsersReceiver mUsersReceiver;
    // Current search text, replaced on every text change or submit; handleUsers picks the filtered
    // query when it is non-empty and the adapter's update when it is empty.
    private String mSearchQueryString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_overview);
        mUsersAdapter = new UsersAdapter(UsersActivity.this, UsersActivity.this);
        mRecyclerView = findViewById(R.id.users_overview_recycler_view);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(MyApplication.getContext()));
        // With no item animator, list refreshes replace rows without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mUsersAdapter);
        mSearchView = findViewById(R.id.users_search_sv);
        // Starting at empty rather than null lets the doSearch in onRestart run a query even if
        // the user never typed anything.
        mSearchQueryString = "";
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        // The search field is expanded by default, so clearing its focus and forcing the soft
        // input hidden stop the keyboard from opening as soon as the screen appears.
        mSearchView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initAppBar();
    }

    /**
     * Back from a profile, a user's picture may be new.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        doSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindUsersReceiver();
        // The listener is created once and reused, so the removeOnScrollListener in onPause
        // detaches the exact instance added here and repeated resumes never stack duplicate
        // listeners.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume in reverse: a new receiver is built on every resume, so the current one
        // is detached and nulled here before the superclass pauses.
        unbindUsersReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.users);
        return true;
    }

    private void initAppBar() {
        setSupportActionBar(findViewById(R.id.users_overview_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.users);
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    // RECEIVERS
    private void bindUsersReceiver() {
        this.mUsersReceiver = new UsersReceiver();
        this.mUsersReceiver.registerHandler(UsersActivity.this);

        // The action is the company manager's prefix followed by GET_USERS_INTENT, so only
        // broadcasts for the current prefix match; SYSTEM_HIGH_PRIORITY places this receiver near
        // the front of an ordered broadcast.
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(this).registerReceiver(this.mUsersReceiver, filter);
    }

    private void unbindUsersReceiver() {
        // The null check makes a second unbind without a bind in between a no-op.
        if (this.mUsersReceiver != null) {
            this.mUsersReceiver.unregisterHandler(UsersActivity.this);
            OrderEnabledLocalBroadcastManager.getInstance(this).unregisterReceiver(this.mUsersReceiver);
            this.mUsersReceiver = null;
        }
    }


    // LISTENERS, HANDLERS AND OVERRIDES
    @Override
    public void handleUsers(List<User> users) {
        // Posted to the UI thread because views and the adapter must be changed there; the users
        // argument is not used, the data is reread through doSearch or the adapter's update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a query such as "an" the list is filtered again, so incoming data does not
                // replace the search results; with an empty query the adapter's update runs
                // instead.
                if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                    doSearch();
                } else {
                    mUsersAdapter.update();
                }
            }
        });

    }

    private void hideSofKeyboard(IBinder iBinder) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(iBinder, 0);
    }

    private void doSearch() {
        if (mSearchQueryString != null) {
            // Results are limited to UserRole.USER and matched against the current text by the
            // database manager.
            List<User> result = DbManager.getInstance().queryUsers(UserRole.USER, mSearchQueryString);
            mUsersAdapter.updateUsers(result);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        this.mSearchQueryString = s;
        // An empty submit restores the hint and calls the adapter's update; in both cases the
        // keyboard is then closed using the search view's window token.
        if (s.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_members));
            mUsersAdapter.update();
        }
        hideSofKeyboard(mSearchView.getWindowToken());
        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus) {
    }

    @Override
    public boolean onQueryTextChange(String s) {
        this.mSearchQueryString = s;
        if (s.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_members));
            // Unlike submit, clearing the text here queries the database with the empty string
            // rather than calling the adapter's update.
            List<User> result = DbManager.getInstance().queryUsers(UserRole.USER, mSearchQueryString);
            mUsersAdapter.updateUsers(result);
        }
        return true;
    }

    @Override
    public void onUserClicked(User user) {
        // A null user is ignored; otherwise the profile screen receives the user's id under the
        // "userId" extra.
        if (user != null) {
            Intent i = new Intent(UsersActivity.this, UserProfileActivity.class);
            i.putExtra("userId", user.getId());
            startActivity(i);
        }
    }

    @Override
    public void onUserLongClicked(User user) {

    }


    // Any vertical movement, for example dy = 12 or dy = -12, pauses all Glide requests for the
    // app context; a callback with dy = 0 or the scroll reaching SCROLL_STATE_IDLE resumes them,
    // so images load once the list settles.
    public class MyScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

}
