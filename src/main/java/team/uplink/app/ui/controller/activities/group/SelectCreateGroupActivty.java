/*
 * Lets the user pick an existing contact to chat with one on one, or open the new-group screen,
 * with a case-insensitive name search over the contacts loaded at start. Clicking a user looks for
 * an existing one-on-one group that contains them. If one is found, the chat opens at once. If
 * not, the activity asks GroupsManager to create one, shows a progress bar, and waits for a
 * group-created broadcast that arrives through a receiver registered only between onResume and
 * onPause. Either path checks storage permissions before starting OneOnOneMessagingActivity with
 * the group's topic, then finishes this screen.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.adapters.group.SelectCreateGroupAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * An activity used to select from a list of existing users or a "new group" button
 */

public class SelectCreateGroupActivty extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener, UserClickedListener, GroupCreatedHandler
{
    /**
     * Tag placed on the new-group row, and only when private groups are enabled; onClick compares
     * the clicked view's tag against it.
     */
    private static final int NEW_GROUP_TAG = 0;
    /**
     * mMembersRv always shows every loaded user, while mSearchMembersRv shows the filtered matches
     * and stays GONE until a query is non-empty.
     */
    private RecyclerView mMembersRv, mSearchMembersRv;
    private SelectCreateGroupAdapter mMembersAdapter;
    private SelectCreateGroupAdapter mSearchMembersAdapter;
    HashMap<String, Boolean> mCheckedStates;
    private SearchView mSearchView;
    /**
     * Filled once in onCreate and shared by the full-list adapter and queryUsers, so both show and
     * search the same users.
     */
    List<User> mUsers;
    private View mAllView;

    /**
     * Exists only while the activity is resumed, so group-created broadcasts are handled only in
     * the foreground.
     */
    private GroupCreatedReceiver mGroupCreatedRcv;
    /**
     * Set when this screen requests a new one-on-one group. handleGroupCreated ignores broadcasts
     * while it is false and clears it on the first accepted group, so only one chat is opened.
     */
    private boolean mCurrentlyCreating;
    ProgressBar mProgressBar;
    /**
     * Shown and hidden together with mProgressBar by showProgressBar and hideProgressBar.
     */
    View mProgressBarInterceptor;
    /**
     * Latest text from the search field, starting as ""; doSearch and the focus listener both read
     * it.
     */
    private String mSearchQueryString;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_create_group);

        mUsers = DbManager.getInstance().getUsers();

        mSearchView = (SearchView)findViewById(R.id.add_member_sv);
        mSearchQueryString = "";
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        // The field is not iconified but starts without focus, and the soft keyboard is kept
        // hidden when the screen opens.
        mSearchView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchView.setOnQueryTextListener(this);
        // Hiding results on an empty query happens in onQueryTextChange; this listener only shows
        // them again when the field regains focus with text still in it.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus && mSearchQueryString != null && mSearchQueryString.length() > 0)
                {
                    mSearchMembersRv.setVisibility(View.VISIBLE);
                }
            }
        });

        mMembersAdapter = new SelectCreateGroupAdapter(mUsers, this);
        mMembersRv = (RecyclerView) findViewById(R.id.members_rv);
        mMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
        mMembersRv.setItemAnimator(null);
        mMembersRv.setAdapter(mMembersAdapter);

        // Starts empty; updateUsers replaces its contents on each search.
        mSearchMembersAdapter = new SelectCreateGroupAdapter(new ArrayList<User>() , this);
        mSearchMembersRv = (RecyclerView) findViewById(R.id.search_members_rv);
        mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
        mSearchMembersRv.setItemAnimator(null);
        mSearchMembersRv.setAdapter(mSearchMembersAdapter);
        mSearchMembersRv.setVisibility(View.GONE);

        mAllView = findViewById(R.id.new_group_item);
        // When private groups are disabled, the row is hidden and gets neither a tag nor a click
        // listener, so onClick never sees it.
        if(MyUserManager.getInstance().arePrivateGroupsEnabled())
        {
            mAllView.setTag(NEW_GROUP_TAG);
            mAllView.setOnClickListener(this);
        }else
        {
            mAllView.setVisibility(View.GONE);
        }

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        bindGroupCreatedReceiver();
    }

    @Override
    protected void onPause()
    {
        unbindGroupCreatedReceiver();
        super.onPause();
    }

    /**
     * Filters mUsers by the stored query and makes the results list visible. A null query does
     * nothing. An empty query would match every user, because contains("") is true, but both
     * callers only reach this with non-empty text.
     */
    private void doSearch() {
        String query = mSearchQueryString;
        if (query != null)
        {
            mSearchMembersAdapter.updateUsers(queryUsers(query));
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        mSearchQueryString = query;
        // Non-empty submit: clear the field, restore the query, then search. Empty submit: reset
        // the hint and hide and empty the results.
        if(query.length() > 0)
        {
            // Clearing the field triggers onQueryTextChange with "", which hides the results and
            // overwrites mSearchQueryString with "", so the query is restored and searched after.
            mSearchView.setQuery("", false);
            mSearchQueryString = query;
            doSearch();
        }else
        {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<User>());
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Runs on every keystroke. For example, typing "an" shows users named "Dana" or "ANNA".
        // Deleting back to "" hides the results and empties them.
        mSearchQueryString = newText;
        if(newText.length() > 0)
        {
            doSearch();
        }else
        {
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<User>());
        }
        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            if(mSearchQueryString != null && mSearchQueryString.length() > 0)
            {
                mSearchMembersRv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Case-insensitive substring match over mUsers that keeps their original order. Each user's
     * name must be non-null, since toLowerCase is called on it.
     */
    private List<User> queryUsers(String query) {
        List<User> results = new ArrayList<>();
        for(User user : mUsers) {
            if(user.getName().toLowerCase().contains(query.toLowerCase())) {
                results.add(user);
            }
        }

        return results;
    }

    void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    void showProgressBar()
    {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        //if only the new group button can be
        //pressed
        if((Integer)view.getTag() == NEW_GROUP_TAG) {
            //start the activity for creating a new group
            Intent intent = new Intent(this, CreateGroupActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onUserClicked(User user) {
        // Scans stored one-on-one groups for one whose members include the clicked user. The
        // labelled break leaves both loops at the first match, so the earliest such group's topic
        // wins.
        String topic = null;
        //check through the list of one on one chats to see if we already have one with this user
        groups:
        for(Group group : DbManager.getInstance().getGroups(GroupType.ONE_ON_ONE))
        {
            for(User member : group.getMembers())
            {
                //if we have found their group get their topic
                if(member.equals(user))
                {
                    topic = group.getTopic();
                    break groups;
                }
            }
        }

        //if we don't have one then create one
        if(topic == null)
        {
            // No existing chat was found. The flag and progress bar stay up until
            // handleGroupCreated accepts the new group. The member list holds the clicked user
            // plus the current user, looked up by id.
            mCurrentlyCreating = true;
            showProgressBar();
            List<User> members = new ArrayList<>();
            members.add(user);
            members.add(DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId()));

            GroupsManager.createGroup(null,
                    new Group(null, "", members, null, GroupType.ONE_ON_ONE, null, -1L, null, false, new JsonObject()));
        }else //if we do start the one on one chat activity
        {
            // If write permission is missing, Dexter requests it: the chat opens only on grant,
            // and denial shows a toast. Read permission is requested when missing, but the chat
            // opens without waiting for that answer.
            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Copied into a local that is never reassigned, because topic is reassigned above
                // and so cannot be captured by the anonymous listener.
                String finalTopic = topic;
                Dexter.withContext(MyApplication.getContext())
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                if (ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                }
                                Intent openGroupIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                                openGroupIntent.putExtra("topic", finalTopic);
                                startActivity(openGroupIntent);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                // Continues straight to the system request without showing a
                                // rationale.
                                permissionToken.continuePermissionRequest();
                            }
                        }).check();
            }else {
                // Write permission is already granted, so the chat opens directly after requesting
                // read permission if needed.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},42);
                }
                Intent openGroupIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                openGroupIntent.putExtra("topic", topic);
                startActivity(openGroupIntent);
            }
            // Runs as soon as either branch has started, even while a Dexter request is still
            // pending.
            finish();
        }
    }

    @Override
    public void handleGroupCreated(final Group group) {
        // A null group, or one arriving while this screen has no pending request, is ignored.
        // Clearing the flag before posting means a second broadcast cannot open a second chat.
        if(group != null && mCurrentlyCreating)
        {
            mCurrentlyCreating = false;

            // The view changes, permission checks and navigation are posted to the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressBar();
                    // Same permission flow as onUserClicked, but using the topic of the group that
                    // was just created.
                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Dexter.withContext(MyApplication.getContext())
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                        if (ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                        }
                                        Intent openGroupIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                                        openGroupIntent.putExtra("topic", group.getTopic());
                                        startActivity(openGroupIntent);
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                        permissionToken.continuePermissionRequest();
                                    }
                                }).check();
                    } else {
                        if(ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},42);
                        }
                        Intent openGroupIntent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                        openGroupIntent.putExtra("topic", group.getTopic());
                        startActivity(openGroupIntent);
                    }
                    // Finishes right after the permission check starts, without waiting for its
                    // outcome.
                    finish();
                }
            });
        }
    }

    /**
     * A fresh receiver is made on each resume. It listens for the company prefix followed by
     * "GROUP_CREATE_INTENT" on the order-aware local broadcast manager, with the filter set to
     * SYSTEM_HIGH_PRIORITY.
     */
    private void bindGroupCreatedReceiver()
    {
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(this);
        IntentFilter groupCreatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        groupCreatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGroupCreatedRcv, groupCreatedIntentFilter);
    }

    /**
     * The null check makes this a no-op if nothing is bound. Nulling the field afterwards makes a
     * repeated call harmless and lets the next bind start clean.
     */
    private void unbindGroupCreatedReceiver()
    {
        if(mGroupCreatedRcv != null)
        {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }
}
