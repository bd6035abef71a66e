package team.uplink.app.ui.controller.activities.pinboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Note;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NoteCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.pinboard.NoteCreatedHandler;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.pinboard.NotesAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The notes of one pinboard (extras "id" and "title"): the stored ones at once, then the server's.
 * Unless pinboards are only readable, the user writes notes at the bottom; a note stays pinned for
 * NOTE_LIFETIME_DAYS. A long click copies a note's text, a click on another user's note opens that
 * user's profile.
 */
public class NotesActivity extends BaseActivity implements NoteCreatedHandler, ErrorMessageHandler {

    private static final long NOTE_LIFETIME_DAYS = 7;

    private String mPinboardId;
    private String mTitle;

    private RecyclerView mRecyclerView;
    private NotesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mNoteEt;

    private NotesAllocationReceiver mNotesRcv;
    private NoteCreatedReceiver mNoteCreatedRcv;
    private ErrorMessageReceiver mErrorMsgRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            mPinboardId = extras.getString("id", null);
            mTitle = extras.getString("title", "");
        }
        if (mPinboardId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_notes);

        mAdapter = new NotesAdapter(null, new OnCardClickListener(), new OnNoteClickListener());
        mRecyclerView = findViewById(R.id.notes_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout = findViewById(R.id.notes_srl);

        mNoteEt = findViewById(R.id.notes_et);
        if (CompanySettings.Pinboard.ONLY_READABLE) {
            findViewById(R.id.notes_write_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.notes_send_btn).setOnClickListener(view -> sendNote());
        }

        Toolbar toolbar = findViewById(R.id.notes_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mPinboardId);
        outState.putString("title", mTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindReceivers();
        showNotes(DbManager.getInstance().getNotes(mPinboardId));
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        refresh();
    }

    @Override
    protected void onPause() {
        unbindReceivers();
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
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

    private void refresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        PinboardsManager.getNotes(null, mPinboardId);
    }

    private void showNotes(List<Note> notes) {
        mAdapter.update(notes);
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    private void sendNote() {
        String text = mNoteEt.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        long expiration = (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(NOTE_LIFETIME_DAYS)) * 1000L;
        PinboardsManager.createNote(null, mPinboardId, text, expiration);
        mNoteEt.setText("");
    }

    @Override
    public void handleNoteCreated(CreateNoteResponse response) {
        if (mPinboardId.equals(response.getPinboardId())) {
            runOnUiThread(() -> showNotes(DbManager.getInstance().getNotes(mPinboardId)));
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        if (messageType == MessageType.GET_NOTES || messageType == MessageType.CREATE_NOTE) {
            runOnUiThread(() -> {
                mSwipeRefreshLayout.setRefreshing(false);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            });
        }
    }

    /**
     * Told of a long click on a note: its text is copied.
     */
    public class OnNoteClickListener {
        public void onClick(Note note) {
            if (note.getMsg() != null && note.getMsg().getText() != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(mTitle, note.getMsg().getText()));
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.copied_to_clipboard);
            }
        }
    }

    /**
     * A click on another user's note opens the author's profile.
     */
    private class OnCardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String userId = (String) view.getTag(R.string.tag_msg_user_id);
            if (userId != null && !MyUserManager.getInstance().isMyUserId(userId)
                    && DbManager.getInstance().getUser(userId) != null) {
                Intent intent = new Intent(NotesActivity.this, UserProfileActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        }
    }

    /**
     * Gets the notes of a pinboard as stored (MessageBroadcaster.broadcastNotesAllocation).
     */
    private class NotesAllocationReceiver extends LocalBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPinboardId.equals(intent.getStringExtra("ALLOCATE_NOTES_PINBOARD_ID"))) {
                consumeBroadcast();
                runOnUiThread(() -> {
                    showNotes(DbManager.getInstance().getNotes(mPinboardId));
                    mSwipeRefreshLayout.setRefreshing(false);
                });
            }
        }
    }

    private void bindReceivers() {
        String prefix = MyCompanyManager.getInstance().getPrefix();
        OrderEnabledLocalBroadcastManager manager = OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext());

        mNotesRcv = new NotesAllocationReceiver();
        IntentFilter notesFilter = new IntentFilter(prefix + "ALLOCATE_NOTES_INTENT");
        notesFilter.setPriority(1000);
        manager.registerReceiver(mNotesRcv, notesFilter);

        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        IntentFilter errorFilter = new IntentFilter(prefix + "ERROR_INTENT");
        errorFilter.setPriority(1000);
        manager.registerReceiver(mErrorMsgRcv, errorFilter);

        // a created note is a system-wide ordered broadcast: this screen takes it before the
        // notification receiver
        mNoteCreatedRcv = new NoteCreatedReceiver();
        mNoteCreatedRcv.registerHandler(this);
        IntentFilter noteFilter = new IntentFilter(prefix + "CREATE_NOTE_INTENT");
        noteFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mNoteCreatedRcv, noteFilter, MessageBroadcaster.BROADCAST_PERMISSION, null);
    }

    private void unbindReceivers() {
        OrderEnabledLocalBroadcastManager manager = OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext());
        if (mNotesRcv != null) {
            manager.unregisterReceiver(mNotesRcv);
            mNotesRcv = null;
        }
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            manager.unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
        if (mNoteCreatedRcv != null) {
            mNoteCreatedRcv.unregisterHandler(this);
            unregisterReceiver(mNoteCreatedRcv);
            mNoteCreatedRcv = null;
        }
    }
}
