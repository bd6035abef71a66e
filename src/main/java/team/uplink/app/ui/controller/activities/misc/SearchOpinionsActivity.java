/*
 * Shows a screen where the user searches locally stored opinions by text and acts on the results.
 * Each change or submit of the SearchView query goes to doSearch, which asks DbManager for
 * matching opinions and replaces the contents of the OpinionsListAdapter shown in the
 * RecyclerView; an empty query clears the list instead. Tapping an active opinion opens its board
 * chat after a storage permission check, and tapping video media opens a video player. A
 * long-press on a message opens a menu whose entries depend on whether the sender is the current
 * user and on the done-mark setting. A scroll listener, attached in onResume and removed in
 * onPause, pauses Glide image loading while the list moves.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.opinion.OpinionsListAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Activity that serves as the long-press listener for messages and as the query listener of its
 * own SearchView, so all search input and long-press handling arrive as callbacks on this
 * instance.
 */
public class SearchOpinionsActivity extends BaseActivity implements LongClickedOnMessageListener, SearchView.OnQueryTextListener {

    /**
     * Latest text from the search field; set to empty in onCreate and replaced on every change or
     * submit, and read by doSearch.
     */
    private String mSearchQueryString;
    /**
     * True only from the end of onCreate until the onResume that follows it, which resets it; this
     * lets onResume tell the first showing of the screen from a later return to it.
     */
    private boolean mOnCreateCalled = false;

    /**
     * Holds the result list; created once in onCreate and refilled or cleared on each query.
     */
    private OpinionsListAdapter mSearchMessagesAdapter;
    /**
     * Created lazily once and kept, so the instance added in onResume is the same one removed in
     * onPause.
     */
    private MyScrollListener mOnScrollListener;

    private SearchView mSearchView;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);

        // The adapter gets two inner listeners: one for taps on an opinion item and one for taps
        // on its video media; both need the activity for starting screens and showing toasts.
        mSearchMessagesAdapter = new OpinionsListAdapter(MyApplication.getContext(), new OnClickedOnOpinionListener(), new OnVideoClickedListener());

        mRecyclerView = findViewById(R.id.search_messages_recycler_view);
        // Tells RecyclerView that changes to the adapter's contents do not change the size of the
        // view itself, so replacing results on each keystroke does not force the view to be
        // measured again.
        mRecyclerView.setHasFixedSize(true);
        ScrollingLinearLayoutManager linearLayoutManager = new ScrollingLinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, a new result list replaces the old one at once instead of
        // animating, which matters because the list is replaced on every character typed.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = findViewById(R.id.messages_search_sv);
        // Starts empty to match the empty search field before the user types.
        mSearchQueryString = "";
        mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_opinions));
        // Keeping the SearchView expanded, focusable and focused opens the screen with the text
        // field ready for input rather than as a collapsed search icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        // Must run after setContentView, since it looks up the toolbar in the inflated layout.
        initAppBar();

        // Set last so the first onResume sees that it directly follows onCreate.
        mOnCreateCalled = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Built only once for the life of the activity, so repeated resumes reuse one listener.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }
        // Paired with the removal in onPause, so the listener is attached exactly once while the
        // screen is in the foreground.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // On a resume that does not directly follow onCreate, such as coming back from a chat or
        // profile screen, focus is cleared and the soft keyboard kept hidden, so the keyboard only
        // appears automatically on first entry.
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Cleared here so every later resume takes the keyboard-hiding path above.
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {
        // Removed before calling super so no Glide pause or resume happens while the screen is in
        // the background.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu itself is empty; the title set here replaces the one set in initAppBar once the
        // options menu is built.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.search_opinions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in initAppBar arrives as android.R.id.home and is routed to
            // onBackPressed, which just finishes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with a visible title and an up arrow; must
     * be called before any getSupportActionBar use, or that call returns null.
     */
    private void initAppBar() {
        final Toolbar myToolbar = findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.opinions);
    }

    /**
     * Hides the soft keyboard for the window that owns the given token; flags 0 means no special
     * hide conditions.
     */
    private void hideSofKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Runs a synchronous database query on the calling thread with the current query text and
     * hands the whole result list to the adapter, replacing earlier results; a null query does
     * nothing.
     */
    private void doSearch() {
        if (mSearchQueryString == null) return;
        List<BaseOpinion> newLocalMessageList = DbManager.getInstance()
                .queryOpinions(mSearchQueryString);
        mSearchMessagesAdapter.updateOpinions(newLocalMessageList);
    }

    @Override
    public void onBackPressed() {
        // Ends the screen directly instead of the default back handling.
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // For example, submitting "news" queries with "news" and hides the keyboard; submitting an
        // empty field restores the hint, clears the list, and still hides the keyboard.
        mSearchQueryString = query;
        if (mSearchQueryString.length() > 0) {
            doSearch();
        }
        else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_opinions));
            mSearchMessagesAdapter.clear();
        }
        hideSofKeyboard(mSearchView.getWindowToken());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called on every edit, so each character typed runs a new query: typing "cat" queries
        // "c", then "ca", then "cat". Deleting back to empty clears the list instead of querying
        // with an empty string.
        mSearchQueryString = newText;
        if (mSearchQueryString.length() > 0) {
            doSearch();
        }
        else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_opinions));
            mSearchMessagesAdapter.clear();
        }
        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus) {
    }

    /**
     * Looks up the message by id in the chats database and puts its text on the clipboard as a
     * plain-text clip; it returns silently if the message or its text is missing, and shows the
     * confirmation toast only when the clipboard service was obtained.
     */
    void copyToClipboard(String mId) {
        CommMessage message = DbChatsManager.getMessage(mId);
        if (message == null) return;

        String text = message.getText();
        if (text == null) return;

        ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("uplink message", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));
        }
    }

    /**
     * Opens the chat that owns a topic. A stored group opens the tag or user group screen
     * according to its type, and other group types open nothing. When no group is stored, the
     * topic is treated as a peer group and opened only if an owner is found who is not the current
     * user.
     */
    private void goToGroupActivity(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            switch(group.getGroupType()) {
                case TAG:
                    Intent intent1 = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                    intent1.putExtra("topic", group.getTopic());
                    startActivity(intent1);
                    break;
                case USER:
                    Intent intent2 = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                    intent2.putExtra("topic", group.getTopic());
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        } else {
            String peerId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (peerId != null && !MyUserManager.getInstance().isMyUserId(peerId)) {
                Intent intent3 = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                intent3.putExtra("topic", topic);
                // Marks this peer chat as opened from search for the receiving screen.
                intent3.putExtra("from_search", true);
                startActivity(intent3);
            }
        }
    }

    @Override
    public void onLongClickedOnMessage(final String messageId, final String userId) {
        boolean myId = MyUserManager.getInstance().isMyUserId(userId);
        if (myId) {
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean selfMarked = false;
                // The message is loaded only when it is needed for the done-mark scan and the
                // group entry; if it is missing, no menu is shown.
                final CommMessage msg = DbChatsManager.getMessage(messageId);
                if (msg == null) return;
                // Scans the message's done marks and stops at the first one set by the current
                // user; for example, marks from another user and then from the current user give
                // selfMarked true after the second mark.
                for (DoneMark mark: msg.getDoneMarks()) {
                    String markerId = mark.getUserId();
                    if (MyUserManager.getInstance().isMyUserId(markerId)) {
                        selfMarked = true;
                        break;
                    }
                }
                // The item array chosen here must list entries in the same order as the case
                // positions below; reordering either side changes which action an entry runs.
                if (selfMarked) {
                    (new MaterialDialog.Builder(this))
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0:
                                            // The forward screen receives only the message id
                                            // under the key "id".
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            copyToClipboard(messageId);
                                            break;
                                        case 2:
                                            // When the current user has already marked the
                                            // message, false is passed for the last argument; the
                                            // not-marked menu below passes true.
                                            ChatMessageManager.updateCommMessage(null, messageId, null,false);
                                            break;
                                        case 3:
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4:
                                            // The profile opens only if the sender id is known in
                                            // the local database; otherwise a "user not found"
                                            // toast is shown and nothing is started.
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            Intent intent1 = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                            intent1.putExtra("userId", userId);
                                            startActivity(intent1);
                                            break;
                                    }
                                }
                            })
                            .show();
                }
                else {
                    (new MaterialDialog.Builder(this))
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0:
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            copyToClipboard(messageId);
                                            break;
                                        case 2:
                                            // Same update call as the marked menu, but with true
                                            // because the current user has not yet marked this
                                            // message.
                                            ChatMessageManager.updateCommMessage(null, messageId, null,true);
                                            break;
                                        case 3:
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            Intent intent1 = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                            intent1.putExtra("userId", userId);
                                            startActivity(intent1);
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            }
            else {
                // With done marks disabled, a long-press on one's own message copies its text with
                // no menu shown.
                copyToClipboard(messageId);
            }
        }
        else {
            // For another user's message the message is loaded before any menu, because both the
            // group entry and the report entries need its topic.
            final CommMessage msg = DbChatsManager.getMessage(messageId);
            if (msg == null) return;
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean selfMarked = false;
                // Same scan as for own messages: selfMarked decides which array is shown and
                // whether the done-mark entry passes false or true.
                for (DoneMark mark : msg.getDoneMarks()) {
                    String markerId = mark.getUserId();
                    if (MyUserManager.getInstance().isMyUserId(markerId)) {
                        selfMarked = true;
                        break;
                    }
                }
                if (selfMarked) {
                    MaterialDialog.Builder builder = (new MaterialDialog.Builder(this))
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0:
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            copyToClipboard(messageId);
                                            break;
                                        case 2:
                                            ChatMessageManager.updateCommMessage(null, messageId, null, false);
                                            break;
                                        case 3:
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            Intent intent2 = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                            intent2.putExtra("userId", userId);
                                            startActivity(intent2);
                                            break;
                                        case 5:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            // The report carries the sender id, the message topic
                                            // and the inappropriate category, and is sent only for
                                            // a sender known in the local database.
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            break;
                                        case 6:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            // Same as the entry above but reports the sender as
                                            // spam.
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            break;
                                    }
                                }
                            });
                    builder.show();
                } else {
                    MaterialDialog.Builder builder = (new MaterialDialog.Builder(this))
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0:
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            copyToClipboard(messageId);
                                            break;
                                        case 2:
                                            // True is passed here because the current user has not
                                            // marked this message; the marked menu passes false.
                                            ChatMessageManager.updateCommMessage(null, messageId, null, true);
                                            break;
                                        case 3:
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            Intent intent1 = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                            intent1.putExtra("userId", userId);
                                            startActivity(intent1);
                                            break;
                                        case 5:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            break;
                                        case 6:
                                            if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                break;
                                            }
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            break;
                                    }
                                }
                            });
                    builder.show();
                }
            } else {
                // With done marks disabled the menu has no done-mark or open-group entries, so the
                // profile and report actions sit at positions 2 to 4 instead of 4 to 6.
                MaterialDialog.Builder builder = (new MaterialDialog.Builder(this))
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                switch (position) {
                                    case 0:
                                        Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", messageId);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        copyToClipboard(messageId);
                                        break;
                                    case 2:
                                        if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            break;
                                        }
                                        Intent intent2 = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                        intent2.putExtra("userId", userId);
                                        startActivity(intent2);
                                        break;
                                    case 3:
                                        if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            break;
                                        }
                                        // Positions here differ from the done-mark menus:
                                        // inappropriate is 3 and spam is 4 in this shorter array.
                                        UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        break;
                                    case 4:
                                        if (userId == null || DbManager.getInstance().getUser(userId) == null) {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            break;
                                        }
                                        UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Pauses Glide requests while the list moves and resumes them when it stops, so images are not
     * loaded for rows that scroll past quickly.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Any vertical movement pauses loading. RecyclerView also calls onScrolled with dx and
            // dy of 0 after a layout pass, and that case resumes loading, as does purely
            // horizontal motion.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            }
            else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                // Resuming on idle covers a fling whose last onScrolled call still had a non-zero
                // dy, which would otherwise leave requests paused.
                case RecyclerView.SCROLL_STATE_IDLE:
                    GlideApp.with(MyApplication.getContext()).resumeRequests();
                    break;
                // Nothing happens at the start of a drag or settle; pausing is left to onScrolled
                // so it follows actual movement.
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    }

    /**
     * Opens the board chat for a topic once write storage permission is held. If it is missing,
     * Dexter asks for it first; on grant, read storage permission is also requested when missing,
     * with request code 42, and the board screen is started in the same call. On denial only a
     * toast is shown.
     */
    private void goToChat(final String topic) {

        if (ContextCompat.checkSelfPermission(MyApplication.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {

                            if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }

                            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", topic);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content),
                                    R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                       PermissionToken token) {
                            // Continuing the request lets Dexter go on to the system permission
                            // dialog instead of stopping at the rationale step.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        }
        else {
            // Permission is granted
            if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }

            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);
            startActivity(intent);
        }

    }

    /**
     * Handles taps on an opinion's media; the tapped view's tag must hold the opinion topic as a
     * String, or the cast fails.
     */
    public class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String topic = (String)v.getTag();

            BaseOpinion baseOpinion =  DbManager.getInstance().getOpinionWithTopic(topic);
            // Returns when the view carries no topic or no opinion is stored for it.
            if (topic == null || baseOpinion == null) {
                return;
            }

            // Only video media reacts; taps on any other media type do nothing.
            MediaType mediaType = baseOpinion.getMedia().getType();
            if (mediaType == MediaType.VIDEO) {
                Intent intent = new Intent(SearchOpinionsActivity.this, VideoActivity.class);
                intent.putExtra("media_src", baseOpinion.getMedia().getSrc());
                intent.putExtra("topic", baseOpinion.getTopic());
                // The player receives the media source, the opinion topic and the opinion message
                // type value, so it can tell which kind of item it is playing.
                intent.putExtra("type", MessageType.OPINION.getValue());
                startActivity(intent);
            }
        }
    }

    /**
     * Handles taps on an opinion row: an active board opens its board chat through the same
     * permission flow as goToChat, using the opinion's topic; an inactive board only shows a
     * toast.
     */
    public class OnClickedOnOpinionListener implements BaseOpinionsClickedListener {
        public OnClickedOnOpinionListener() {
        }

        @Override
        public void onClickedOnOpinion(final BaseOpinion opinion) {
            // Only an opinion whose board is active can be opened; the permission steps below are
            // skipped for an inactive one.
            if (opinion.isBoardActive()) {
                if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    Dexter.withContext(MyApplication.getContext())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                42);
                                    }

                                    Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                                    intent.putExtra("topic", opinion.getTopic());
                                    startActivity(intent);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toaster.showToastShort(findViewById(android.R.id.content),
                                            R.string.storage_permission_denied);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                               PermissionToken token) {
                                    // As in goToChat, continuing lets the system dialog appear
                                    // without a custom rationale.
                                    token.continuePermissionRequest();
                                }
                            })
                            .check();
                }
                else {
                    // Permission is granted
                    if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                42);
                    }

                    Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                    intent.putExtra("topic", opinion.getTopic());
                    startActivity(intent);
                }
            }
            else {
                // Shown instead of navigating when the opinion's board is inactive.
                Toaster.showToastShort(findViewById(android.R.id.content),
                        R.string.opinion_board_inactive);
            }
        }
    }
}
