package team.uplink.app.ui.controller.activities.misc;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;
import team.uplink.app.ui.controller.adapters.chat.SearchMessagesAdapter;
import team.uplink.app.ui.controller.helper.MessageActionsDialog;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;

/**
 * Searches the chat messages of all groups; opened from the search item of the groups tab. Every
 * keystroke queries the local database (DbChatsManager.queryMessages) and replaces the results,
 * newest first; an empty query empties the list. A long click on a result opens the message menu
 * (forward, copy, done mark, go to the chat, profile, reports).
 */
public class SearchMessagesActivity extends MessagesAcrossActivtiy implements LongClickedOnMessageListener,
        SearchView.OnQueryTextListener {

    private String mSearchQueryString = "";
    private boolean mOnCreateCalled = false;

    private SearchMessagesAdapter mSearchMessagesAdapter;
    private GlideScrollListener mOnScrollListener;

    private SearchView mSearchView;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);

        mSearchMessagesAdapter = new SearchMessagesAdapter(new ArrayList<>(), this, new MediaClickListener(),
                MessageActionsDialog.forwardClickListener(this), new OnQuoteClickListener());

        mRecyclerView = findViewById(R.id.search_messages_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new ScrollingLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = findViewById(R.id.messages_search_sv);
        mSearchView.setQueryHint(getString(R.string.search_messages));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        Toolbar toolbar = findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.search_messages);

        mOnCreateCalled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOnScrollListener == null) {
            mOnScrollListener = new GlideScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // Back from a chat or another screen: the results may have changed, and the keyboard stays
        // closed.
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            doSearch();
        }
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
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

    @Override
    public void onBackPressed() {
        finish();
    }

    private void doSearch() {
        if (mSearchQueryString.length() > 0) {
            mSearchMessagesAdapter.updateMessages(DbChatsManager.queryMessages(mSearchQueryString));
        } else {
            mSearchView.setQueryHint(getString(R.string.search_messages));
            mSearchMessagesAdapter.clear();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query != null ? query : "";
        doSearch();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQueryString = newText != null ? newText : "";
        doSearch();
        return true;
    }

    @Override
    public void onLongClickedOnMessage(String messageId, String userId) {
        MessageActionsDialog.show(this, messageId, userId);
    }

    /**
     * Pauses Glide while the list moves and resumes it when it stops.
     */
    private class GlideScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }
}
