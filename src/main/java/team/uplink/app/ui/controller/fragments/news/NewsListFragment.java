/*
 * Shows a paged news list that can be filtered by tag. Rows are read from the local database
 * through DbManager, with NewsManager asked to fetch from the server when local data runs out or
 * when the user pulls to refresh. setUpdating and the swipe listener clear the adapter and, 50 ms
 * later, start the refresh spinner and call getNews. The scroll listener calls getNews again with
 * the oldest shown timestamp as the user nears the end. The flags mLoadingItems,
 * mMoreItemsAvailable and mMessagesPreviousTotal are shared by these paths and by the public
 * update and add methods. A five-second timer hides the spinner if no load turns it off, and the
 * inner listeners open detail, video or chat screens for tapped rows.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.adapters.application.TagSpinAdapter;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class NewsListFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NewsSwipeRefreshListener mSwipeRefreshListener;
    private MyOnScrollListener mOnScrollListener;
    /**
     * Set while onScrolled runs its paging logic, so an onScrolled call that arrives during
     * getNews skips that logic instead of starting a second page request.
     */
    private boolean mMutex;
    /**
     * Item count recorded when the last page was requested. A later count above it tells the
     * scroll listener that the page has arrived.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * True while a page is expected. It starts true, so the scroll listener first waits for items
     * before it asks for more.
     */
    private boolean mLoadingItems = true;
    private Timer mRefreshTimer;
    private TimerTask mRefreshTimerTask;
    /**
     * Set by onViewCreated so that the onResume which follows creation skips the reload meant for
     * later resumes, because setUpdating has already started one.
     */
    private boolean mOnCreateCalled;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * Cleared when a load returns no rows, which stops scroll paging until setUpdating, the swipe
     * refresh, update(List) or addOlderNews sets it again.
     */
    private boolean mMoreItemsAvailable;
    private Spinner mTagsSpinner;
    private TagSpinAdapter mTagSpinAdapter;
    /**
     * Null while the first spinner entry ("all") is selected. Otherwise it holds the chosen tag,
     * and getNews then reads only that tag's news.
     */
    private Tag mCurrentTag;

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, null);

        mRecyclerView = view.findViewById(R.id.news_recycler_view);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        // Animations start off. updateDownloadProgress restores whatever animator it finds here,
        // so they stay off after it runs too.
        mRecyclerView.setItemAnimator(null);
        mEmptyView = view.findViewById(R.id.empty);
        // The three listeners are the inner classes below and handle taps on a row, on its comment
        // action and on its video.
        NewsListAdapter adapter = new NewsListAdapter(null, true,
                new NewsListFragment.OnClickedOnNewsListener(),
                new NewsListFragment.OnNewsCommentClickedListener(),
                new OnVideoClickedListener());
        mRecyclerView.setAdapter(adapter);
        // Sets the empty view's visibility from the adapter's initial item count.
        checkEmpty();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frag_news_srl);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initSpinner runs before setUpdating so that the spinner exists before the first load.
        // mCurrentTag is still null at this point, so the first load covers all news.
        initSpinner(view);
        setUpdating();
        // Tells the onResume that comes next to skip its reload block.
        mOnCreateCalled = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NewsListAdapter adapter = (NewsListAdapter) mRecyclerView.getAdapter();
        // Asks the adapter to drop its listener before the view is discarded.
        adapter.removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll listener is created once and reused. onPause discards the swipe listener, so
        // a new one is created on each resume.
        if (mOnScrollListener == null)
            mOnScrollListener = new MyOnScrollListener();

        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null)
            mSwipeRefreshListener = new NewsSwipeRefreshListener();

        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // Runs only on resumes after the first. A spinner left running restarts the load from
        // scratch. Otherwise an empty list gets a local page and the visible unconfirmed rows
        // blink.
        if (!mOnCreateCalled) {
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                setUpdating();
            } else if ((mRecyclerView != null) && (mRecyclerView.getAdapter() != null)) {
                if (mRecyclerView.getAdapter().getItemCount() == 0) {
                    addOlderNews();
                }
                blinkNotConfirmed();
            }
        }

        // Cleared so that every later resume runs the block above.
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching both listeners while paused keeps scrolling or pulling from starting loads.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
    }

    /**
     * There are three branches. With a tag, the tag's news is read from the database. With no tag
     * and fromServer set, only NewsManager is asked, and no rows are added here. With no tag
     * otherwise, the database is read and the server is asked only when that read is empty. The
     * first argument passed to each database read is always the fixed constant, and the adapter's
     * item count is passed as the second argument.
     */
    private void getNews(long timestamp, boolean fromServer) {
        if (mCurrentTag != null) {
            // In this branch the timestamp argument only chooses between addNewerNews and
            // addNewsList below. It is not passed to the database.
            List<News> news = DbManager.getInstance().getNewsFromTag(mCurrentTag.getId(),
                    4102358400000000L, mRecyclerView.getAdapter().getItemCount());
            if (news.size() == 0) {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // No rows for this tag means the end is reached, so scroll paging stops. The tag
                // branch never asks the server.
                mMoreItemsAvailable = false;
                mLoadingItems = false;
            } else {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);

                    // The constant marks a fresh load from setUpdating or the swipe refresh, which
                    // goes through addNewerNews. A scroll request passes the oldest shown
                    // timestamp instead, so its rows go through addNewsList.
                    if (timestamp == 4102358400000000L) {
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewerNews(news);
                    } else {
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(news);
                    }
                }
                mLoadingItems = false;
            }
        } else if (fromServer) {
            // The server request's result is not handled here. The spinner keeps running until
            // another call or the five-second timer stops it.
            NewsManager.getNews(null, timestamp, null);
        } else {
            List<News> news = DbManager.getInstance().getNews(4102358400000000L, mRecyclerView.getAdapter().getItemCount());
            if (news.size() == 0) {
                // An empty local read falls back to the server on a fresh load or when at least 50
                // rows are shown. For example, with 30 rows shown a scroll request ends paging,
                // while with 50 rows it asks NewsManager for news older than the oldest row.
                if (timestamp == 4102358400000000L || mRecyclerView.getAdapter().getItemCount() >= 50) {
                    NewsManager.getNews(null, timestamp, null);
                } else {
                    if (mSwipeRefreshLayout != null) {
                        stopRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mMoreItemsAvailable = false;
                    mLoadingItems = false;
                }
            } else {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);

                    if (timestamp == 4102358400000000L) {
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewerNews(news);
                    } else {
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(news);
                    }
                }
                mLoadingItems = false;
            }
        }

        // Runs after every branch, including the server branch, where the adapter has not changed
        // yet.
        checkEmpty();
    }

    private void initSpinner(View view) {
        // Tags from DbTagsManager get a synthetic "all" entry inserted at index 0. The item
        // listener maps position 0 to mCurrentTag = null rather than using that Tag object.
        List<Tag> resultTags = DbTagsManager.getMyTags(false);
        resultTags.add(0, new Tag(MyApplication.getContext().getString(R.string.all),
                MyApplication.getContext().getString(R.string.all), null, TagType.DEFAULT));

        mTagSpinAdapter = new TagSpinAdapter(MyApplication.getContext(), R.layout.spinner_text_item, resultTags);
        mTagsSpinner = (Spinner) view.findViewById(R.id.spinner);
        mTagsSpinner.setAdapter(mTagSpinAdapter);
        // Selects "all" without animation before the item listener is attached.
        mTagsSpinner.setSelection(0, false);
        mTagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Any selection, including reselecting "all", clears the list and reloads through
                // setUpdating.
                if (position == 0) {
                    mCurrentTag = null;
                } else {
                    mCurrentTag = mTagSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Asks the adapter to refresh its current rows and updates the empty view. Each public entry
     * point checks the adapter type first, so calls made before onCreateView or with another
     * adapter do nothing.
     */
    public void update() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateList();
            checkEmpty();
        }
    }

    public void updateNews(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateNews(topic);
        }
    }

    /**
     * Replaces the rows with the given list. Resetting mMessagesPreviousTotal to 0 restarts the
     * scroll listener's arrival check, and an empty list ends paging. The list is replaced and the
     * spinner stopped only when the swipe layout exists.
     */
    public void update(List<News> news) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            mMessagesPreviousTotal = 0;
            mMoreItemsAvailable = news.size() > 0;

            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((NewsListAdapter) mRecyclerView.getAdapter()).updateList(news);

                checkEmpty();
            }
        }
    }

    /**
     * Adds one news item to the adapter and updates the empty view.
     */
    public void addNews(News news) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).addNews(news);
            checkEmpty();
        }
    }

    /**
     * Appends the next local page when no tag is selected, and does nothing with a tag. It never
     * asks the server, and it sets mMoreItemsAvailable from whether the page had rows. onResume
     * calls it when the list is empty.
     */
    public void addOlderNews() {
        if (mCurrentTag == null) {
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
                List<News> news = DbManager.getInstance().getNews(4102358400000000L, ((NewsListAdapter) mRecyclerView.getAdapter()).getItemCount());
                mMoreItemsAvailable = news.size() > 0;

                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(news);

                    checkEmpty();
                }

                mLoadingItems = false;
            }
        }
    }

    /**
     * The adapter is cleared and the paging state reset at once, so the scroll listener waits for
     * new items. The load itself runs 50 ms later.
     */
    public void setUpdating() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            mLoadingItems = true;
            mMoreItemsAvailable = true;

            // Clears the news tab's bottom badge when MainActivity reports a non-negative index
            // for it. The cast assumes the host activity is a MainActivity.
            if (MainActivity.MAIN_NEWS_FRAGMENT_INDEX >= 0) {
                ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
            }
            // startRefreshTimer runs before the spinner is shown, so a load that never stops the
            // spinner still has it hidden after five seconds.
            mSwipeRefreshLayout.postDelayed(() -> {
                startRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(true);
                getNews(4102358400000000L, false);
            }, 50);
        }
    }

    /**
     * Removes the news item with this topic from the adapter.
     */
    public void remove(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).removeNews(topic);
        }
    }

    /**
     * The empty view is visible exactly when the adapter has zero items. This needs the views from
     * onCreateView, because it dereferences them without checks.
     */
    void checkEmpty() {
        mEmptyView.setVisibility(mRecyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pauses Glide image requests while the list moves vertically and resumes them when dy is 0 or
     * scrolling becomes idle. It also requests the next page when ten or fewer items remain below
     * the visible ones.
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

                if (mLoadingItems) {
                    // While loading, a growing total shows the page has arrived, for example 40
                    // rising to 60. An empty page never raises the total, and in that case getNews
                    // or the update methods clear the flag instead.
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else {
                    // Example: total 40, first visible 25, 6 children gives 40 - 31 = 9, which is
                    // at most 10, so the next page is requested from the oldest shown timestamp.
                    if ((mMoreItemsAvailable) && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount) <= 10)) {
                        mLoadingItems = true;

                        getNews(((NewsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp(), false);

                        // Records the total from before the page arrives, so the check above
                        // notices when the total grows.
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }

                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Resumes requests when scrolling stops, because the last onScrolled call may have
            // paused them with a non-zero dy.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }

        }
    }

    /**
     * Pull to refresh while connected works like setUpdating but calls getNews with fromServer
     * set. Offline, the spinner stops and a toast reports that there is no connection.
     */
    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            if (ConnectionDetector.isConnected()) {
                ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;

                if (MainActivity.MAIN_NEWS_FRAGMENT_INDEX >= 0) {
                    ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
                }

                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(true);
                        // With no tag, fromServer set sends the request straight to NewsManager.
                        // With a tag, the database is still read, because the tag branch is
                        // checked first.
                        getNews(4102358400000000L, true);
                    }
                }, 50);
            } else {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }

    public class OnClickedOnNewsListener implements BaseNewsClickedListener {

        @Override
        public void onClickedOnNews(String topic, MessageType type) {
            Intent intent = null;

            // Text, PDF and link news each open their own activity. Any other type leaves intent
            // null, so nothing is started.
            switch (type) {
                case NEWS_TEXT:
                    intent = new Intent(MyApplication.getContext(), NewsActivity.class);
                    break;
                case NEWS_PDF:
                    intent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                    break;
                case NEWS_LINK:
                    intent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                    break;
                default:
                    break;
            }

            if (intent != null) {
                intent.putExtra("topic", topic);
                intent.putExtra("calling_activity", 0);

                // Started through the activity, so the result with request code 4321 is delivered
                // to the host activity rather than to this fragment.
                getActivity().startActivityForResult(intent, 4321);
            }
        }
    }

    public class OnNewsCommentClickedListener implements NewsCommentClickedListener {
        @Override
        public void onClickedOnNewsComment(String topic, MessageType type) {
            // A null topic is ignored. Otherwise goToChat opens the chat for that topic.
            if (topic != null) {
                goToChat(topic);
            }
        }
    }

    public class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The row's view tag holds the news topic, which is looked up in the database.
            String topic = (String) v.getTag();

            News news = DbManager.getInstance().getNewsWithTopic(topic);

            // Opens the player only when the topic and the news both exist and the news media is a
            // video. The type extra is always the value of NEWS_TEXT.
            if ((topic != null) && (news != null) && (news.getMedia().getType() == MediaType.VIDEO)) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);

                intent.putExtra("media_src", news.getMedia().getSrc());
                intent.putExtra("topic", news.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());

                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Both branches open BoardMessagingActivity for the topic with request code 4321. If write
     * storage access is missing, Dexter asks for it first, and the chat opens only if it is
     * granted, while a denial shows a toast. Read access is requested with code 42 when missing,
     * without waiting for the answer before opening the chat.
     */
    private void goToChat(String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }


                            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", topic);

                            getActivity().startActivityForResult(intent, 4321);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the system request without showing a custom rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }

            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);

            getActivity().startActivityForResult(intent, 4321);
        }
    }

    // Hides the refresh indicator if loading has not finished after five seconds.
    private void startRefreshTimer() {
        // The Handler binds to the calling thread, which is the UI thread when called from the
        // posted runnables. The Timer thread can then hand the view change back to that thread.
        final Handler handler = new Handler();
        Runnable updateUIRunnable = new Runnable() {
            @Override
            public void run() {
                if ((mSwipeRefreshLayout != null) && (mSwipeRefreshLayout.isRefreshing())) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // Cancels any earlier countdown, so at most one five-second timer is pending. A new Timer
        // is made because a cancelled java.util.Timer cannot schedule again.
        stopRefreshTimer();
        mRefreshTimer = new Timer();
        mRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(updateUIRunnable);
            }
        };
        mRefreshTimer.schedule(mRefreshTimerTask, 5000);
    }

    /**
     * Safe to call before any timer exists, since both fields are null-checked. It only cancels
     * and does not clear the fields.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimerTask != null) {
            mRefreshTimerTask.cancel();
        }
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
    }

    /**
     * The item animator is off during the update and restored once the row is laid out, so
     * frequent progress changes redraw the row without an animation.
     */
    public void updateDownloadProgress(String topic, int progress) {
        // Needs the view from onCreateView, because mRecyclerView and its adapter are used without
        // checks.
        final RecyclerView.ItemAnimator previousAnimator = mRecyclerView.getItemAnimator();
        mRecyclerView.setItemAnimator(null);
        ((NewsListAdapter) mRecyclerView.getAdapter()).updateDownloadProgress(topic, progress);
        mRecyclerView.post(() -> mRecyclerView.setItemAnimator(previousAnimator));
    }

    /**
     * Passes the range from mFirstVisibleItem, the value the scroll listener last recorded (0
     * before any scroll), to the last visible position now reported by the layout manager.
     */
    public void blinkNotConfirmed() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).blinkNotConfirmed(mFirstVisibleItem, ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition());
        }
    }
}
