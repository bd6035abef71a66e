/*
 * Shows a search field over a list of news items and refills the list from the local database each
 * time the query text changes or is submitted. The adapter gets three listeners owned by this
 * activity. Tapping an item opens a viewer chosen by its message type, tapping its comment control
 * opens a board chat after storage permission checks, and tapping a video opens a player. A
 * long-press handler offers message actions whose menu depends on whether the message is the
 * user's own and whether done marks are enabled. A scroll listener pauses image loading while the
 * list moves; it is attached in onResume and detached in onPause.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

public class SearchNewsActivity extends BaseActivity implements LongClickedOnMessageListener,
        SearchView.OnQueryTextListener {

    /**
     * Latest text reported by the search view. It is reset in onCreate and overwritten on every
     * change or submit, so doSearch always queries the most recent input.
     */
    private String mSearchQueryString;
    private SearchView mSearchView;
    /**
     * Built with no initial list. Its contents are replaced as a whole by updateList on each
     * search, and emptied by clear when the query becomes empty.
     */
    private NewsListAdapter mSearchMessagesAdapter;

    /**
     * Package-private. The scroll listener is attached to this view on every resume and removed on
     * every pause.
     */
    RecyclerView mRecyclerView;
    /**
     * True only between onCreate and the first onResume after it. onResume uses it to tell a fresh
     * launch, where the search field keeps focus and keyboard, from a return to an existing
     * instance, where focus is dropped and the keyboard hidden.
     */
    private boolean mOnCreateCalled;
    /**
     * Created once and reused, so the instance removed in onPause is the same one added in
     * onResume. Without that, removal would not match and listeners would pile up.
     */
    private MyScrollListener mOnScrollListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_messages);
        // No initial data is passed. The three listener objects are inner classes, so every click
        // callback runs against this activity and can start activities from it.
        mSearchMessagesAdapter = new NewsListAdapter(null, true, new OnClickedOnNewsListener(),
                new OnNewsCommentClickedListener(), new OnVideoClickedListener());

        // init recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.search_messages_recycler_view);
        // Tells the RecyclerView its own size does not depend on adapter contents, so swapping
        // result lists does not trigger a relayout of the view itself.
        mRecyclerView.setHasFixedSize(true);
        ScrollingLinearLayoutManager layoutManager = new ScrollingLinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // With no item animator, replacing the list on every keystroke redraws at once instead of
        // animating each change.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = (SearchView) findViewById(R.id.messages_search_sv);
        // Starting from no query means the list stays empty until the user types something.
        mSearchQueryString = "";
        mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_news));
        // Together with setIconified(false) and requestFocusFromTouch below, this keeps the field
        // expanded and focused from the start, so the user can type at once.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(SearchNewsActivity.this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();
        // Sets the toolbar as the action bar with an up arrow and an initial title.
        // onCreateOptionsMenu runs later and overwrites that title with the search title.
        initAppBar();
        // Consumed and cleared by the onResume that immediately follows creation.
        mOnCreateCalled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lazy creation keeps a single instance for the whole activity lifetime.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }
        // Paired with the removal in onPause, so image requests are paused and resumed only while
        // this screen is in front.
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        // Only a resume not preceded by onCreate lands here, such as coming back from an opened
        // news item or chat. Focus is cleared and the keyboard forced hidden so it does not cover
        // the results.
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Cleared so that every later resume takes the hidden-keyboard path.
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause, so no scroll callback reaches Glide after the screen
        // leaves the foreground.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is named as empty; the override mainly serves to set the title at the
        // point the menu is built.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // Runs after initAppBar, so this search title replaces the one set there and is the one
        // that shows.
        getSupportActionBar().setTitle(R.string.search_news);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initAppBar arrives as android.R.id.home and is routed to
        // onBackPressed, which finishes the activity.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, because it looks up the toolbar in the inflated layout before
     * making it the action bar.
     */
    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.news);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Hides the soft keyboard attached to the given window token. A flags value of 0 requests no
     * extra hide conditions.
     */
    private void hideSofKeyboard(IBinder windowToken) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * The query result goes straight to the adapter and replaces the previous list. A null query
     * string is skipped, and both callers only call this for non-empty text.
     */
    private void doSearch() {
        if (mSearchQueryString != null) {
            mSearchMessagesAdapter.updateList(DbManager.getInstance().queryNews(mSearchQueryString));
        }
    }

    /* SearchView.OnQueryTextListener methods */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query;
        // An empty submit clears the list instead of querying, so no empty search reaches the
        // database.
        if (query.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_news));
            mSearchMessagesAdapter.clear();
        }
        hideSofKeyboard(mSearchView.getWindowToken());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQueryString = newText;
        if (newText.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_news));
            mSearchMessagesAdapter.clear();
        }
        return true;
    }

    public void onQueryFocusChanged(View view, boolean hasFocus) {

    }

    /**
     * Looks the message up by id in the chat store and copies its text as plain text. If the
     * message, its text or the clipboard service is missing, it does nothing and shows no message.
     * The confirmation toast appears only after the clip is set.
     */
    void copyToClipboard(String msgId) {
        CommMessage m = DbChatsManager.getMessage(msgId);
        if (m != null) {
            String text = m.getText();
            if (text != null) {
                ClipboardManager clipboard = (ClipboardManager)
                        MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is the clip's user-visible label; the second is the copied
                // content.
                ClipData clip = ClipData.newPlainText("uplink message", text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content),
                            getString(R.string.copied_to_clipboard));
                }
            }
        }
    }

    /**
     * Resolves a topic to a chat screen. A known group opens the tag or user chat activity
     * according to its group type; any other group type starts nothing. A topic with no group is
     * treated as a peer group. It opens only when an owner is stored and that owner is not the
     * current user, and it carries a from_search flag.
     */
    private void goToGroupActivity(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            switch (group.getGroupType()) {
                case TAG: {
                    Intent intent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                    return;
                }
                case USER: {
                    Intent intent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
            }
        } else {
            // Reached only when no group row exists for the topic. A null owner, or an owner who
            // is the current user, means nothing is opened.
            String userId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (userId != null && !MyUserManager.getInstance().isMyUserId(userId)) {
                Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                intent.putExtra("topic", topic);
                intent.putExtra("from_search", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the long-press menu. Own message with done marks enabled: one of two five-item menus,
     * depending on whether the user already marked it. Own message without done marks: the text is
     * copied at once. Another user's message: two seven-item menus with done marks, otherwise a
     * five-item menu. The switch indices must follow the order of entries in each array resource;
     * reordering an array without changing its switch would run the wrong action.
     */
    @Override
    public void onLongClickedOnMessage(final String msgId, final String userId) {
        if (MyUserManager.getInstance().isMyUserId(userId)) {
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                CommMessage msg = DbChatsManager.getMessage(msgId);
                if (msg == null) return;
                // Scans the message's done marks and stops at the first one that belongs to the
                // current user. One match is enough to count the message as marked.
                boolean selfMarked = false;
                for (DoneMark d : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(d.getUserId())) {
                        selfMarked = true;
                        break;
                    }
                }
                // The two own-message handlers are the same except for the boolean at index 2. It
                // is false when the user has already marked the message and true when not, so that
                // entry always passes the opposite of selfMarked.
                if (selfMarked) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            // The forward screen receives only the message id and
                                            // loads the message itself.
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", msgId);
                                            startActivity(intent);
                                            return;
                                        }
                                        case 1: {
                                            copyToClipboard(msgId);
                                            return;
                                        }
                                        case 2: {
                                            // False is passed because the user's own mark is
                                            // already present.
                                            ChatMessageManager.updateCommMessage(null, msgId, null, false);
                                            return;
                                        }
                                        case 3: {
                                            // Opens the chat the message belongs to, using the
                                            // message's topic captured from the enclosing scope.
                                            goToGroupActivity(msg.getTopic());
                                            return;
                                        }
                                        case 4: {
                                            // The profile opens only when the user id is known in
                                            // the local database; otherwise a short not-found
                                            // toast is shown.
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                        }
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", msgId);
                                            startActivity(intent);
                                            return;
                                        }
                                        case 1: {
                                            copyToClipboard(msgId);
                                            return;
                                        }
                                        case 2: {
                                            // True is passed because the user has not marked this
                                            // message yet.
                                            ChatMessageManager.updateCommMessage(null, msgId, null, true);
                                            return;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            return;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                        }
                                    }
                                }
                            })
                            .show();
                }

            } else {
                // With done marks off, a long press on one's own message skips the dialog and
                // copies its text at once.
                copyToClipboard(msgId);
            }
        } else {
            // Loaded before the done-mark check because every branch below, including the one
            // without done marks, needs its topic to report a user.
            CommMessage msg = DbChatsManager.getMessage(msgId);
            if (msg == null) return;
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean selfMarked = false;
                for (DoneMark d : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(d.getUserId())) {
                        selfMarked = true;
                        break;
                    }
                }
                if (selfMarked) {
                    // Same actions 0 to 4 as for own messages, with two report entries added at
                    // indices 5 and 6.
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", msgId);
                                            startActivity(intent);
                                            return;
                                        }
                                        case 1: {
                                            copyToClipboard(msgId);
                                            return;
                                        }
                                        case 2: {
                                            // False is passed because the current user has already
                                            // marked this message.
                                            ChatMessageManager.updateCommMessage(null, msgId, null, false);
                                            return;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            return;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            return;
                                        }
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                // A report is sent only for a user known locally.
                                                // The message topic is sent with the category, so
                                                // the report names where the message appeared.
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            return;
                                        }
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                // Same check as the inappropriate report, filed
                                                // under the spam category instead.
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                        }
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", msgId);
                                            startActivity(intent);
                                            return;
                                        }
                                        case 1: {
                                            copyToClipboard(msgId);
                                            return;
                                        }
                                        case 2: {
                                            // True is passed here, since the scan above found no
                                            // mark by the current user.
                                            ChatMessageManager.updateCommMessage(null, msgId, null, true);
                                            return;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            return;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            return;
                                        }
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            return;
                                        }
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                        }
                                    }
                                }
                            })
                            .show();
                }

            } else {
                // Without done marks, this menu has no mark or group entries, so indices shift:
                // profile is 2 and the two reports are 3 and 4. The same action has a different
                // index than in the menus above.
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0: {
                                        Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", msgId);
                                        startActivity(intent);
                                        return;
                                    }
                                    case 1: {
                                        copyToClipboard(msgId);
                                        return;
                                    }
                                    case 2: {
                                        // Index 2 here is the profile entry, unlike the done-mark
                                        // menus where index 2 changes the mark.
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                            intent.putExtra("userId", userId);
                                            startActivity(intent);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        return;
                                    }

                                    case 3: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        return;
                                    }
                                    case 4: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                    }
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Pauses Glide requests while the list moves and resumes them once it stops. It calls Glide
     * with the application context, so it pauses and resumes the application-level request manager
     * rather than one tied to this activity.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Any vertical movement pauses loading: dy = -12 during an upward fling pauses it, and
            // a callback with dy = 0 resumes it.
            if (Math.abs(dy) > 0) {
                // scrolling
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                // idle
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Resuming on the idle state matters because scrolling usually stops without a dy of 0
            // being reported. Without this, requests paused during the last scroll step would stay
            // paused until some later zero-dy callback.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // idle
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

    /**
     * Picks the viewer from the message type: PDF, link or text news. Any other type leaves the
     * intent null and nothing starts. The chosen screen receives the topic and a calling_activity
     * extra.
     */
    public class OnClickedOnNewsListener implements BaseNewsClickedListener {

        @Override
        public void onClickedOnNews(String topic, MessageType type) {
            Intent intent = null;
            switch (type) {
                case NEWS_PDF: {
                    intent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                    break;
                }
                case NEWS_LINK: {
                    intent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                    break;
                }
                case NEWS_TEXT: {
                    intent = new Intent(MyApplication.getContext(), NewsActivity.class);
                    break;
                }
            }
            if (intent != null) {
                intent.putExtra("topic", topic);
                intent.putExtra("calling_activity", 0);
                startActivity(intent);
            }
        }
    }

    public class OnNewsCommentClickedListener implements NewsCommentClickedListener {

        @Override
        public void onClickedOnNewsComment(String topic, MessageType type) {
            if (topic != null) {
                goToChat(topic);
            }
        }
    }

    /**
     * Opens the board chat for a topic once write storage access is granted. If it is missing,
     * Dexter asks for it and the chat starts only on grant, with a toast on denial. On both paths,
     * a missing read storage permission is requested as well. The chat starts right after that
     * request, without waiting for the user's answer.
     */
    private void goToChat(final String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Dexter is given the application context. Its callbacks still target this activity
            // through SearchNewsActivity.this.
            Dexter.withContext(MyApplication.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    if (ContextCompat.checkSelfPermission(SearchNewsActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SearchNewsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                    }
                    Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                    intent.putExtra("topic", topic);
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // Goes on to the system prompt without showing any rationale of the app's own
                    // first.
                    token.continuePermissionRequest();
                }
            }).check();

        } else {
            // Write access is already granted on this path, so only read access may still need
            // asking before the chat opens.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);
            startActivity(intent);
        }
    }

    /**
     * Reads the topic from the clicked view's tag and looks up the news for it. The player opens
     * only when the news exists and its media is a video. The player always receives the media
     * source, the news topic and the NEWS_TEXT type value.
     */
    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String topic = (String) view.getTag();
            News news = DbManager.getInstance().getNewsWithTopic(topic);
            // If the topic is missing, the news is not found or the media is not a video, the
            // click is ignored without any message.
            if (topic != null && news != null && news.getMedia().getType() == MediaType.VIDEO) {
                Intent intent = new Intent(SearchNewsActivity.this, VideoActivity.class);
                intent.putExtra("media_src", news.getMedia().getSrc());
                intent.putExtra("topic", news.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);
            }
        }
    }
}
