/*
 * The chosen members live in one list, mMembers, and both adapters are rebuilt from it by
 * refreshLists, so every tap changes that list and then refreshes both views. Done sends the
 * request and sets mCurrentlyCreating. The two receivers registered in onResume deliver the answer
 * to handleGroupCreated or handleErrorMessage, which clear the flag and hide the progress overlay
 * on the UI thread. The receivers exist only between onResume and onPause, so an answer that
 * arrives while the screen is paused is not handled here and the flag stays set. Opening the chat
 * first passes a storage permission check; then the chat screen is started and this one finished.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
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
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.adapters.group.SelectCreateGroupAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Creates a private group; opened from the main screen's new-group item and from
 * SelectCreateGroupActivty. The user gives a title and picks members: a tap on a user of the lower
 * list adds them to the members above, a tap on a member takes them out again. Done asks the
 * server for the group (the current user is a member too) and opens its chat once the group
 * created broadcast arrives; a CREATE_GROUP error is shown instead.
 */
public class CreateGroupActivity extends BaseActivity implements View.OnClickListener, GroupCreatedHandler,
        ErrorMessageHandler {

    private EditText mTitleEt;
    /**
     * Adapter of the upper list; tapping one of its rows takes that user out of mMembers.
     */
    private SelectCreateGroupAdapter mMembersAdapter;
    /**
     * Adapter of the lower list of candidates; tapping one of its rows adds that user to mMembers.
     */
    private SelectCreateGroupAdapter mUsersAdapter;
    /** The chosen members, without the current user. */
    private final List<User> mMembers = new ArrayList<>();
    /**
     * Shown together with mProgressBarInterceptor from the Done tap until an answer for the
     * request arrives.
     */
    ProgressBar mProgressBar;
    View mProgressBarInterceptor;

    /**
     * Both receivers are created in onResume and set back to null in onPause, so they are null
     * while the screen is paused.
     */
    private GroupCreatedReceiver mGroupCreatedRcv;
    private ErrorMessageReceiver mErrorRcv;
    /** Set while a creation is pending; group created broadcasts without it are ignored. */
    private boolean mCurrentlyCreating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        mTitleEt = findViewById(R.id.create_group_title_et);

        mMembersAdapter = new SelectCreateGroupAdapter(new ArrayList<>(), new UserClickedListener() {
            @Override
            public void onUserClicked(User user) {
                // remove goes by User equality; the refresh then moves the removed user back into
                // the lower list.
                mMembers.remove(user);
                refreshLists();
            }
        });
        RecyclerView membersRv = findViewById(R.id.create_group_members_rv);
        membersRv.setLayoutManager(new LinearLayoutManager(this));
        // Without an item animator, rows change without animation when the lists are rebuilt on
        // every tap.
        membersRv.setItemAnimator(null);
        membersRv.setAdapter(mMembersAdapter);

        mUsersAdapter = new SelectCreateGroupAdapter(new ArrayList<>(), new UserClickedListener() {
            @Override
            public void onUserClicked(User user) {
                // Skips null rows and users already chosen, so a user tapped twice before the
                // refresh is added only once.
                if (user != null && !mMembers.contains(user)) {
                    mMembers.add(user);
                    refreshLists();
                }
            }
        });
        RecyclerView usersRv = findViewById(R.id.create_group_users_rv);
        usersRv.setLayoutManager(new LinearLayoutManager(this));
        usersRv.setItemAnimator(null);
        usersRv.setAdapter(mUsersAdapter);
        // Fills both lists at start; with no members yet, the lower list holds every stored user.
        refreshLists();

        findViewById(R.id.create_group_done).setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        Toolbar toolbar = findViewById(R.id.create_group_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.screens_new_group);
    }

    /**
     * Members in the upper list, every other stored user in the lower one.
     */
    private void refreshLists() {
        // The lower list is rebuilt from the database on each call. Example: stored users A, B and
        // C with member B give the upper list [B] and the lower list [A, C].
        List<User> others = new ArrayList<>();
        for (User user : DbManager.getInstance().getUsers()) {
            if (!mMembers.contains(user)) {
                others.add(user);
            }
        }
        mMembersAdapter.updateUsers(mMembers);
        mUsersAdapter.updateUsers(others);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(this);
        // The action is the company prefix followed by GROUP_CREATE_INTENT; the error filter below
        // is built the same way with ERROR_INTENT.
        IntentFilter createdFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        // SYSTEM_HIGH_PRIORITY is 1000, the same priority the error receiver gets in the ordered
        // local broadcast manager.
        createdFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGroupCreatedRcv, createdFilter);

        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter errorFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, errorFilter);
    }

    @Override
    protected void onPause() {
        // Each receiver's handler and registration are removed and the field is nulled, so a
        // repeated onPause finds nothing to undo.
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes the screen; no group is requested.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Done: needs a title and at least one member.
     */
    @Override
    public void onClick(View v) {
        // The title is trimmed, so a title made only of spaces counts as empty.
        String title = mTitleEt.getText().toString().trim();
        if (title.length() == 0) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.enter_group_title);
            return;
        }
        if (mMembers.isEmpty()) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.select_members);
            return;
        }
        // The request uses a copy, so the current user joins the group but never shows up in
        // mMembers or either list. Example: members [A, B] send [A, B, current user].
        List<User> members = new ArrayList<>(mMembers);
        members.add(DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId()));
        // The flag is set before the request goes out, so an answer that comes back at once still
        // finds it set.
        mCurrentlyCreating = true;
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
        // handleGroupCreated opens the chat with the topic of the group delivered by the
        // broadcast, not with a topic of this object.
        GroupsManager.createGroup(null,
                new Group(null, title, members, null, GroupType.USER, null, -1L, null, false, new JsonObject()));
    }

    @Override
    public void handleGroupCreated(final Group group) {
        // Ignores null groups and any created broadcast while this screen has no request pending;
        // clearing the flag lets only the first one open a chat.
        if (group != null && mCurrentlyCreating) {
            mCurrentlyCreating = false;
            // View changes and navigation are posted to the UI thread through runOnUiThread.
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                openChat(group.getTopic());
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Errors of other types, or a CREATE_GROUP error while nothing is pending, are left alone;
        // the title and members stay in place, so Done can be tapped again.
        if (messageType == MessageType.CREATE_GROUP && mCurrentlyCreating) {
            mCurrentlyCreating = false;
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            });
        }
    }

    /**
     * Opens the new group's chat once write storage access is granted (asked for through Dexter
     * when missing), then closes this screen.
     */
    private void openChat(final String topic) {
        // Permission already granted: the chat opens at once, without Dexter.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startChat(topic);
            return;
        }
        // Dexter asks the user, and the listener below decides whether the chat opens.
        Dexter.withContext(MyApplication.getContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startChat(topic);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial only the toast is shown and the screen closes; the created
                        // group's chat is not opened.
                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        finish();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the request simply goes on.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void startChat(String topic) {
        // The group topic is passed to the chat screen under the extra key "topic".
        Intent intent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
        intent.putExtra("topic", topic);
        startActivity(intent);
        // Finishing removes this form, so going back from the chat does not return to it.
        finish();
    }
}
