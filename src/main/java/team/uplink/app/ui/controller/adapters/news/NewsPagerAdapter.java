/*
 * Supplies a ViewPager with one fragment per News item, loaded from DbManager by a list of ids.
 * The fragment class follows the item's message type, and each fragment receives only the topic.
 * Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged after an add, remove or
 * reload makes the pager rebuild its fragments.
 */
package team.uplink.app.ui.controller.adapters.news;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.fragments.news.NewsFragment;
import team.uplink.app.ui.controller.fragments.news.PdfNewsFragment;
import team.uplink.app.ui.controller.fragments.news.WebNewsFragment;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {
    private List<News> mNews;

    //Fragment Manager + list of Ids
    public NewsPagerAdapter(FragmentManager fm, List<String> newsIdsList) {
        super(fm);
        mNews = DbManager.getInstance().getNews(newsIdsList);
    }

    @Override
    public int getCount() {
        return mNews.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Link items get a web fragment and PDF items a PDF fragment; text items and any other
        // type use NewsFragment.
        switch (mNews.get(position).getType()) {
            case NEWS_TEXT:
                return NewsFragment.newInstance(mNews.get(position).getTopic());
            case NEWS_LINK:
                return WebNewsFragment.newInstance(mNews.get(position).getTopic());
            case NEWS_PDF:
                return PdfNewsFragment.newInstance(mNews.get(position).getTopic());
            default:
                return NewsFragment.newInstance(mNews.get(position).getTopic());
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every existing fragment as gone, so list changes at any position show up.
        return POSITION_NONE;
    }

    public void addNewsId(News news, boolean atTheStart) {
        if (news != null) {
            if (atTheStart) {
                mNews.add(0, news);
            } else {
                mNews.add(news);
            }
            notifyDataSetChanged();
        }
    }

    public void addNewsList(List<News> newsList, boolean atTheEnd) {
        if (newsList != null && newsList.size() > 0) {
            if (atTheEnd) {
                mNews.addAll(newsList);
            } else {
                mNews.addAll(0, newsList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Matching uses List.contains and remove, so it follows News.equals; only the first equal item
     * is removed.
     */
    public void removeNews(News news) {
        if (mNews.contains(news)) {
            mNews.remove(news);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list with what DbManager returns around centralNews for listId, bounded by
     * limit.
     */
    public void updateList(String listId, News centralNews, long limit) {
        List<News> newsList = DbManager.getInstance().getNewsAroundTime(listId, centralNews, limit);
        mNews.clear();
        mNews.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Precondition for both getters: the list must be non-empty, otherwise get throws
     * IndexOutOfBoundsException.
     */
    public String geNewsIdOfLastItem() {
        return mNews.get(mNews.size() - 1).getTopic();
    }

    public String geNewsIdOfFirstItem() {
        return mNews.get(0).getTopic();
    }
}
