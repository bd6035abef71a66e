/*
 * Shows all news from the local database in a paged list and opens the matching detail or video
 * screen when an item is tapped. Scrolling near the end pulls the next chunk from the database,
 * and a swipe refresh or a server news broadcast reloads the first chunk after a short delay. The
 * scroll listener, update and setUpdating share the counters and the loading flags that decide
 * when another page may load. onResume binds the broadcast receiver and the listeners, and onPause
 * removes them, so news events are handled only while the activity is in the foreground.
 */
package team.uplink.app.ui.controller.activities.news;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;

public class AllNewsActivity extends BaseActivity implements GetNewsHandler, NewsCommentClickedListener {

    /**
     * update treats a batch of exactly this size as a sign that older news may still exist, and
     * paging only starts once the list holds at least this many items.
     */
    private static final int LOADING_CHUNKS = 50;
    /**
     * mMessagesPreviousTotal is the item count at the last load; the scroll listener waits for the
     * count to grow past it before it allows another load.
     */
    private int mMessagesPreviousTotal = 0, mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    /**
     * While mLoadingMessages is true no further page is requested; mMoreOpinionsAvailable turns
     * false once a batch comes back short.
     */
    private boolean mLoadingMessages = true, mMoreOpinionsAvailable;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only by onCreate and cleared at the end of onResume, so onResume can tell the first
     * resume after creation from later ones.
     */
    private boolean mOnCreateCalled;
    /**
     * Set when the database held no news at creation; onResume uses it once to request news from
     * the server.
     */
    private boolean mNewsEmpty;
    private NewsSwipeRefreshListener mSwipeRefreshListener;
    private GetNewsReceiver mGetNewsRcv;
    private AllNewsActivity.MyOnScrollListener mOnScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_news);
        mRecyclerView = findViewById(R.id.all_news_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        OnClickedOnNewsListener newsListener = new OnClickedOnNewsListener();
        // far-future timestamp (microseconds) as the upper bound for the query
        List<News> latestNews = DbManager.getInstance().getNews(4102358400000000L, 0);
        // The adapter starts with the stored news; an empty result makes onResume ask the server.
        NewsListAdapter newsListAdapter = new NewsListAdapter(null, true, newsListener, this, new OnVideoClickedListener());
        newsListAdapter.updateList(latestNews);
        mRecyclerView.setAdapter(newsListAdapter);
        mSwipeRefreshLayout = findViewById(R.id.all_news_srl);
        mLoadingMessages = true;
        mMoreOpinionsAvailable = true;

        initAppBar();
        mOnCreateCalled = true;
        if(latestNews.size() == 0)
            mNewsEmpty = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.all_news);
        return true;
    }

    private void initAppBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.all_news_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // The adapter's listener is removed before the activity is torn down.
        NewsListAdapter adapter = (NewsListAdapter) mRecyclerView.getAdapter();
        adapter.removeListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindGetNewsReceiver();
        // The same listener instance is kept, so the removeOnScrollListener call in onPause
        // detaches exactly the object added here.
        if(mOnScrollListener == null)
            mOnScrollListener = new MyOnScrollListener();
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        if(mSwipeRefreshListener == null)
            mSwipeRefreshListener = new NewsSwipeRefreshListener();
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
        // On a later resume, a spinner that is still showing is cleared and the list is reloaded
        // from the database.
        if (!mOnCreateCalled && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
            setUpdating();
        } else if(mNewsEmpty){
            // The flag is cleared first, so the server request is sent only once; its reply
            // arrives as a broadcast and reaches handleGetNews.
            mNewsEmpty = false;
            NewsManager.getNews(null, 4102358400000000L, null);
        }
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unbound here, so broadcasts sent while the activity is paused never call
        // handleGetNews; onResume binds a fresh receiver.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
        unbindGetNewsReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void update(boolean clearPrevious, List<News> loadedNews) {
        // For example, a batch of 50 keeps paging enabled, while a batch of 37 ends it.
        mMoreOpinionsAvailable = loadedNews.size() == LOADING_CHUNKS;
        // A full reload resets the baseline to zero, so the scroll listener's next growth check
        // starts over.
        if (clearPrevious)
            mMessagesPreviousTotal = 0;
        // An empty batch leaves the shown list untouched but still stops the spinner and clears
        // the loading flag.
        if (loadedNews.size() > 0)
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateList(loadedNews);
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingMessages = false;
    }

    public void handleNews(News news) {
        // Adds one news item through the adapter without touching the paging counters.
        NewsListAdapter listAdapter = (NewsListAdapter) mRecyclerView.getAdapter();
        listAdapter.addNews(news);
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Paging starts when at most this many items remain below the last visible one.
         */
        private final static int VISIBLE_ITEMS_TRESHOLD = 10;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Glide image requests pause during vertical movement and resume when a scroll event
            // has no vertical change or scrolling goes idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }

            mVisibleItemCount = mRecyclerView.getChildCount();
            mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
            mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // After a load, the listener waits until the item count exceeds the recorded baseline.
            // For example, with a baseline of 0 and 50 items, it clears the flag and sets the
            // baseline to 50.
            if (mLoadingMessages) {
                if (mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }
            } else {
                // Example: with 50 items, the first visible item at 32 and 8 items visible, 50 -
                // 40 = 10, which is within the threshold, so the next page loads. A list shorter
                // than LOADING_CHUNKS never pages.
                if(mMoreOpinionsAvailable && mTotalItemCount >= LOADING_CHUNKS && mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount) <= VISIBLE_ITEMS_TRESHOLD ) {
                    // The query receives the adapter's oldest timestamp and its current item
                    // count.
                    update(false, DbManager.getInstance().getNews(((NewsListAdapter)mRecyclerView.getAdapter()).getOldestTimestamp(), mRecyclerView.getAdapter().getItemCount()));
                    mMessagesPreviousTotal = mTotalItemCount;
                    // update has just cleared the flag, so it is set again here; otherwise the
                    // next scroll event could fire another load before the baseline catches up.
                    mLoadingMessages = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Requests are also resumed on idle, because the last onScrolled call may have had a
            // nonzero dy.
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            setUpdating();
        }
    }

    /**
     * Re-enables paging and, after 50 ms, replaces the list with the newest chunk from the
     * database, resetting the paging baseline. It does nothing until the RecyclerView exists.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            mLoadingMessages = true;
            mMoreOpinionsAvailable = true;
            mSwipeRefreshLayout.postDelayed(() -> {
                // The spinner is stopped here and again inside update; both calls come after the
                // query.
                mSwipeRefreshLayout.setRefreshing(false);
                List<News> loadedNews = DbManager.getInstance().getNews(4102358400000000L, 0);
                update(true, loadedNews);
            }, 50L);
        }
    }

    private void bindGetNewsReceiver() {
        // A new receiver is created on each resume; unbind drops the reference so that a second
        // unbind does nothing.
        mGetNewsRcv = new GetNewsReceiver();
        mGetNewsRcv.registerHandler(this);
        // The action is the company prefix plus a fixed suffix; priority 1000 ranks this receiver
        // among ordered receivers of that action.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsRcv, filter);
    }

    private void unbindGetNewsReceiver() {
        if(mGetNewsRcv != null) {
            mGetNewsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsRcv);
            mGetNewsRcv = null;
        }
    }

    @Override
    public void handleGetNews() {
        setUpdating();
    }

    @Override
    public void onClickedOnNewsComment(String chunkIds, MessageType messageType) {
        Intent intent = null;
        switch (messageType) {
            case NEWS_TEXT: {
                intent = new Intent(MyApplication.getContext(), NewsActivity.class);
                break;
            }

            case NEWS_PDF: {
                intent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                break;
            }

            case NEWS_LINK: {
                intent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                break;
            }
        }

        if (intent != null) {
            intent.putExtra("topic", chunkIds);
            intent.putExtra("calling_activity", 0);
            startActivity(intent);
        }
    }

    /**
     * Item taps use the same type-to-activity mapping and extras as comment taps.
     */
    public class OnClickedOnNewsListener implements BaseNewsClickedListener {
        @Override
        public void onClickedOnNews(String chunkIds, MessageType messageType) {
            Intent intent = null;
            switch (messageType) {
                case NEWS_TEXT: {
                    intent = new Intent(MyApplication.getContext(), NewsActivity.class);
                    break;
                }

                case NEWS_PDF: {
                    intent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                    break;
                }

                case NEWS_LINK: {
                    intent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                    break;
                }
            }

            if (intent != null) {
                intent.putExtra("topic", chunkIds);
                intent.putExtra("calling_activity", 0);
                startActivity(intent);
            }
        }
    }

    /**
     * The tapped view's tag holds the news topic. Only news whose media is a video opens
     * VideoActivity, with the media source and topic passed along and the type set to NEWS_TEXT's
     * value.
     */
    public class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String topic = (String) view.getTag();
            News news = DbManager.getInstance().getNewsWithTopic(topic);
            if(topic != null && news != null && news.getMedia().getType() == MediaType.VIDEO) {
                Intent intent = new Intent(AllNewsActivity.this, VideoActivity.class);
                intent.putExtra("media_src", news.getMedia().getSrc());
                intent.putExtra("topic", news.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);
            }
        }
    }
}
