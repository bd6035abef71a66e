/*
 * Shows news items in a swipeable pager, opening at the item whose topic arrives in the launch
 * extras and loading more items from the database in chunks as the user reaches either end.
 * onCreate builds the adapter from the topics around that item's timestamp. onResume attaches a
 * page listener that onPause removes again, so chunk loading happens only while the activity is in
 * front. The listener shares two flags with onCreate that say whether older or newer items may
 * still exist, and it turns each one off once a query returns less than a full chunk.
 */
package team.uplink.app.ui.controller.activities.news;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.news.NewsPagerAdapter;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class NewsPagerActivity extends BaseActivity {
    /**
     * Intent extra key and the three caller values it can carry; none of these is read inside this
     * class.
     */
    public static final String NEWS_FLIPPER_INTENT_CALLING_ACTIVITY = "calling_activity";
    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_NEWS_LIST = 1;
    public static final int CALLING_ACTIVITY_OTHER = 2;
    /**
     * Number of items asked for in each query at either end; a result shorter than this means that
     * end has no more items.
     */
    private static final int PAGER_LOADING_CHUNKS = 20;
    /**
     * With a value of 1, only selecting position 0 triggers loading newer items.
     */
    private static final int PAGER_LOADING_THRESHOLD = 1;

    private ViewPagerFixed mPager;
    private NewsPagerAdapter mPagerAdapter;
    private NewsPageChangedListener mPageChangedListener;
    /**
     * Both flags start true in onCreate without asking the database first, so reaching an end
     * always runs at least one query there.
     */
    private boolean mOlderNewsAvailable;
    private boolean mNewerNewsAvailable;
    /**
     * Tag filter for the older and newer queries; it stays null when the intent has no "tag"
     * extra.
     */
    private String mTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flipper);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String topic = extras.getString("topic", null);
            mTagId = extras.getString("tag", null);

            // Without a topic, or without any extras, there is nothing to show, so the activity
            // backs out instead of building the pager.
            if (topic != null) {
                News news = DbManager.getInstance().getNewsWithTopic(topic);
                if (news == null) {
                    onBackPressed();
                    return;
                }
                mOlderNewsAvailable = true;
                mNewerNewsAvailable = true;
                // The first argument is null here, not mTagId, so the initial list is not filtered
                // by the tag that later chunk queries use.
                List<String> topicList = DbManager.getInstance().getNewsTopicsAroundTime(null, topic, news.getTimestamp());

                mPagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), topicList);
                mPager = findViewById(R.id.news_flipper_pager);
                mPager.setAdapter(mPagerAdapter);
                // indexOf finds the opened item within the list around it, and false jumps there
                // without a scroll animation.
                mPager.setCurrentItem(topicList.indexOf(topic), false);
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is created lazily and added on every resume; onPause removes it and nulls
        // it, so it is never registered twice.
        if (mPageChangedListener == null) mPageChangedListener = new NewsPageChangedListener();
        if (mPager != null) mPager.addOnPageChangeListener(mPageChangedListener);

        //clear the news notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
        notificationManager.cancel(2);
    }

    @Override
    protected void onPause() {
        if (mPageChangedListener != null) {
            mPager.removeOnPageChangeListener(mPageChangedListener);
            mPageChangedListener = null;
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class NewsPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // On the last page, up to 20 items older than the last item's timestamp are fetched
            // and appended (the true flag); a result of 7, for example, appends 7 pages and clears
            // mOlderNewsAvailable.
            if (position == mPagerAdapter.getCount() - 1 && mOlderNewsAvailable) {
                String newsId = mPagerAdapter.geNewsIdOfLastItem();
                long timestamp = DbManager.getInstance().getNewsWithTopic(newsId).getTimestamp();
                List<News> olderNews = DbManager.getInstance().getOlderNews(mTagId, timestamp, PAGER_LOADING_CHUNKS);

                if (olderNews.size() < PAGER_LOADING_CHUNKS) mOlderNewsAvailable = false;
                if (olderNews.size() > 0) mPagerAdapter.addNewsList(olderNews, true);

            } else if (position < PAGER_LOADING_THRESHOLD && mNewerNewsAvailable) {
                String newsId = mPagerAdapter.geNewsIdOfFirstItem();
                long timestamp = DbManager.getInstance().getNewsWithTopic(newsId).getTimestamp();
                List<News> newerNews = DbManager.getInstance().getNewerNews(mTagId, timestamp, PAGER_LOADING_CHUNKS);

                if (newerNews.size() < PAGER_LOADING_CHUNKS) mNewerNewsAvailable = false;
                if (newerNews.size() > 0) {
                    mPagerAdapter.addNewsList(newerNews, false);
                    // Prepending shifts every existing page right by the number inserted; if 20
                    // newer items are added while at position 0, the same page is now index 20, so
                    // the pager jumps there to keep the user on it.
                    mPager.setCurrentItem(position + newerNews.size(), false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
