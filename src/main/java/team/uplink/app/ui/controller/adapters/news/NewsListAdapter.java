/*
 * Feeds a RecyclerView with news cards built from an in-memory list of News objects, alternating
 * two card layouts by position parity. Binding fills in the title, text, creator avatar, tags,
 * counters, a confirmation label and a media area. The media area's look depends on the media type
 * and, for video, on the download status. Callers change the list through add, remove, update and
 * replace methods, each followed by the matching RecyclerView notification. Download progress
 * arrives as a payload update that touches only the progress bar. Clicks on a card or its comment
 * area carry the news topic in the view tag, reload the item from DbManager and pass it on to the
 * supplied listeners.
 */
package team.uplink.app.ui.controller.adapters.news;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View type values returned by getItemViewType: even positions use TYPE_NEWS_ITEM and odd
     * positions use TYPE_NEWS_ITEM_ODD.
     */
    private static final int TYPE_NEWS_ITEM = 0;
    private static final int TYPE_NEWS_ITEM_ODD = 1;
    /**
     * Items in display order, with index 0 as the top card; addNews and addNewerNews insert there,
     * while addNewsList appends at the end.
     */
    private final List<News> mNewsList;
    private final NewsCommentClickedListener mNewsCommentClickedListener;
    /**
     * Not final so that removeListener can drop it; onClick checks for null before passing a click
     * on.
     */
    private BaseNewsClickedListener mListener;
    /**
     * One shared CommentsClickedListener instance, set on every card's comment area; it identifies
     * the item by the topic stored in the clicked view's tag.
     */
    private final View.OnClickListener mCommentClickListener;

    /**
     * Read only by updateList(), and only when mAllMyTags is false, to supply the tag id for the
     * database query.
     */
    private final Tag mTag;
    private final boolean mAllMyTags;
    /**
     * Set as the click listener of the play icon for downloaded videos; that icon's tag holds the
     * news topic.
     */
    private final View.OnClickListener mOnVideoClickedListener;

    /**
     * Handles taps on a card's comment area. The topic comes from the view tag set in setNewsItem,
     * and the item is reloaded from DbManager, so the board-active check uses the stored state
     * rather than the bound copy. The listener is called only when the board is active and a
     * listener was supplied.
     */
    class CommentsClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String newsId = (String) view.getTag();

            News news = DbManager.getInstance().getNewsWithTopic(newsId);
            if (newsId != null && news != null && news.isBoardActive()) {
                if (mNewsCommentClickedListener != null) {
                    mNewsCommentClickedListener.onClickedOnNewsComment(newsId, news.getType());
                }
            }
        }
    }

    /**
     * Starts with an empty list; items arrive later through addNews, addNewsList, addNewerNews or
     * updateList.
     */
    public NewsListAdapter(Tag tag, boolean allMyTags, BaseNewsClickedListener listener, NewsCommentClickedListener commentClickListener, View.OnClickListener onVideoClickListener) {
        this.mTag = tag;
        this.mNewsList = new ArrayList<>();
        this.mAllMyTags = allMyTags;
        this.mListener = listener;
        this.mNewsCommentClickedListener = commentClickListener;
        this.mCommentClickListener = new CommentsClickedListener();
        this.mOnVideoClickedListener = onVideoClickListener;
    }

    /**
     * Caches the child views of one card. The same holder serves both layouts, and setNewsItem
     * touches every field without null checks, so both layouts need every one of these ids.
     */
    static class NewsViewHolder extends RecyclerView.ViewHolder {

        final TagContainerLayout mTagContainerLayout;
        final TextView mTitleTv;
        final TextView mTextTv;
        final ImageView mImageIv;
        final TextView mTimeTv;
        final TextView mCreatorTv;
        final ImageView mCreatorIv;
        final TextView mLikesTv;
        final TextView mReadTv;
        final TextView mCommentsTv;
        final View mCommentsView;
        final View mItemView;
        final TextView mNewsConfirmTv;
        final View mVideoIconView;
        final ProgressBar mProgressBar;
        final ImageView mVideoIconIv;
        final View mAngleView;

        NewsViewHolder(View itemView) {
            super(itemView);
            this.mTagContainerLayout = itemView.findViewById(R.id.news_item_tag_container_layout);
            this.mTitleTv = itemView.findViewById(R.id.news_item_title_tv);
            this.mTextTv = itemView.findViewById(R.id.news_item_text_tv);
            this.mAngleView = itemView.findViewById(R.id.angle_left);
            this.mImageIv = itemView.findViewById(R.id.news_item_image_iv);
            this.mTimeTv = itemView.findViewById(R.id.news_item_time_tv);
            this.mCreatorTv = itemView.findViewById(R.id.news_item_source_tv);
            this.mCreatorIv = itemView.findViewById(R.id.news_item_source_iv);
            this.mReadTv = itemView.findViewById(R.id.news_item_read);
            this.mLikesTv = itemView.findViewById(R.id.news_item_likes);
            this.mCommentsTv = itemView.findViewById(R.id.news_item_comments);
            this.mCommentsView = itemView.findViewById(R.id.news_item_comments_ll);
            this.mItemView = itemView.findViewById(R.id.news_item);
            this.mNewsConfirmTv = itemView.findViewById(R.id.news_item_confirm_tv);
            this.mVideoIconView = itemView.findViewById(R.id.video_icon);
            this.mVideoIconIv = itemView.findViewById(R.id.video_icon_iv);
            this.mProgressBar = itemView.findViewById(R.id.video_progressbar);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType; any value other than TYPE_NEWS_ITEM_ODD falls
        // through to the even layout.
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_NEWS_ITEM_ODD:
                holder = new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_odd, parent, false));
                break;
            case TYPE_NEWS_ITEM:
            default:
                holder = new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            News news = mNewsList.get(position);
            if (news != null && news.getMedia() != null && news.getMedia().getSrc() != null && news.getMedia().getSrc().length() > 0) {
                // Marks the item as downloading, so a later full bind takes the DOWNLOADING branch
                // of setMedia and keeps the progress bar visible.
                mNewsList.get(position).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
                newsViewHolder.mProgressBar.setVisibility(View.VISIBLE);
                newsViewHolder.mProgressBar.setProgress(news.getDownloadProgress());
                newsViewHolder.mVideoIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
        News news = mNewsList.get(i);
        if (news != null) {
            setNewsItem((NewsViewHolder) viewHolder, news);
        }
    }

    /**
     * Sets every part of a card. Because holders are recycled, each branch sets visibility
     * explicitly in both directions, so nothing from a previously bound item stays shown.
     */
    private void setNewsItem(@NonNull NewsViewHolder holder, News news) {
        holder.mTitleTv.setText(news.getTitle());
        // Body text appears only for NEWS_TEXT items with non-empty text; every other item shows
        // its title only, and the angle view is hidden along with the text.
        if (news.getText() != null && news.getType() == MessageType.NEWS_TEXT && news.getText().length() != 0) {
            holder.mTextTv.setVisibility(View.VISIBLE);
            holder.mAngleView.setVisibility(View.VISIBLE);
            setNewsText(holder, news.getText());
        } else {
            holder.mTextTv.setVisibility(View.GONE);
            holder.mAngleView.setVisibility(View.GONE);
        }
        // The timestamp is stored in seconds and is multiplied by a million before it goes to the
        // date helper, which takes microseconds.
        holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(news.getTimestamp() * 1000 * 1000));
        holder.mCreatorTv.setText(news.getCreatorName());
        // The avatar request uses the application context, so it is not tied to the hosting
        // Activity's lifecycle; the placeholder also serves as the error image.
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(news.getCreator()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(holder.mCreatorIv);
        // The topic in the tag is how onClick and CommentsClickedListener find the item again; the
        // adapter itself is the card click listener.
        holder.mItemView.setTag(news.getTopic());
        holder.mItemView.setOnClickListener(this);

        holder.mCommentsView.setTag(news.getTopic());
        holder.mCommentsView.setOnClickListener(mCommentClickListener);
        setMedia(holder, news);

        // Clears the tags from the previous bind before setting this item's tag names.
        holder.mTagContainerLayout.removeAllTags();
        holder.mTagContainerLayout.setTags(TagsHelper.getTagNames(news.getTags()));

        // Negative counts are shown as 0; the same rule applies to likes and comments below.
        if (news.getReadCount() >= 0) {
            holder.mReadTv.setText(String.valueOf(news.getReadCount()));
        } else {
            holder.mReadTv.setText("0");
        }

        if (news.getLikesCount() >= 0) {
            holder.mLikesTv.setText(String.valueOf(news.getLikesCount()));
        } else {
            holder.mLikesTv.setText("0");
        }

        // The comments count and its clickable area appear only while the news board is active,
        // matching the check in CommentsClickedListener.
        if (news.isBoardActive()) {
            holder.mCommentsTv.setVisibility(View.VISIBLE);
            holder.mCommentsView.setVisibility(View.VISIBLE);
            if (news.getCommentsCount() >= 0) {
                holder.mCommentsTv.setText(String.valueOf(news.getCommentsCount()));
            } else {
                holder.mCommentsTv.setText("0");
            }
        } else {
            holder.mCommentsTv.setVisibility(View.GONE);
            holder.mCommentsView.setVisibility(View.GONE);
        }

        // Stops any blink left over from a previous bind of this recycled view; only an
        // unconfirmed CONFIRM item restarts it below. blinkNotConfirmed relies on this by
        // rebinding the visible rows to restart the animation.
        holder.mNewsConfirmTv.clearAnimation();
        switch (news.getConfirmationType()) {
            case NONE:
                holder.mNewsConfirmTv.setVisibility(View.GONE);
                break;
            case CONFIRM:
                holder.mNewsConfirmTv.setVisibility(View.VISIBLE);
                if (news.isConfirmed()) {
                    holder.mNewsConfirmTv.setText(MyApplication.getContext().getString(R.string.confirmed));
                } else {
                    holder.mNewsConfirmTv.setText(MyApplication.getContext().getString(R.string.news_confirm_info));
                    holder.mNewsConfirmTv.startAnimation(AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.blink));
                }
                break;
            // REGISTER items show a registered or not-registered label without blinking.
            case REGISTER:
                holder.mNewsConfirmTv.setVisibility(View.VISIBLE);
                if (news.isConfirmed()) {
                    holder.mNewsConfirmTv.setText(MyApplication.getContext().getString(R.string.registered));
                } else {
                    holder.mNewsConfirmTv.setText(MyApplication.getContext().getString(R.string.not_registered));
                }
                break;
            default:
        }
    }

    /**
     * Chooses what the media area shows; media counts as present only when its src is non-empty.
     * IMAGE loads the remote image. For VIDEO, the download status decides: not downloaded or
     * failed shows the remote preview with a download icon, DOWNLOADED shows the local file with a
     * play icon, and DOWNLOADING shows the preview with the progress bar.
     */
    private void setMedia(@NonNull NewsViewHolder holder, News news) {
        if (news.getMedia() != null && news.getMedia().getSrc() != null && news.getMedia().getSrc().length() > 0) {
            holder.mImageIv.setVisibility(View.VISIBLE);
            switch (news.getMedia().getType()) {
                case IMAGE:
                    holder.mVideoIconView.setVisibility(View.GONE);
                    holder.mProgressBar.setVisibility(View.GONE);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc(), news.getTopic()))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageIv);
                    break;
                case VIDEO:
                    switch (news.getMediaDownloadStatus()) {
                        case NOT_DOWNLOADED:
                        case TRANSMISSION_FAILED:
                            // The video preview is fetched as the media src with "-preview.jpeg"
                            // appended, under the news topic.
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageIv);
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.mVideoIconView.setTag(news.getTopic());
                            holder.mVideoIconView.setVisibility(View.VISIBLE);
                            holder.mVideoIconIv.setImageResource(R.drawable.ic_file_download);
                            holder.mVideoIconView.setClickable(true);

                            // The listener re-reads the item from DbManager, so a tap does nothing
                            // once the stored status is no longer failed or not downloaded. If
                            // storage write permission is granted, it marks the matching adapter
                            // item DOWNLOADING and rebinds it, which switches this card to the
                            // progress layout, and then asks MediaManager to download. Without the
                            // permission it shows a snackbar.
                            holder.mVideoIconView.setOnClickListener(view -> {
                                String topic = (String) view.getTag();
                                News newsFromDb = DbManager.getInstance().getNewsWithTopic(topic);
                                if (newsFromDb == null) return;
                                if (newsFromDb.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED
                                        || newsFromDb.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED) {
                                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // The adapter row is found by topic rather than by the
                                        // bound position, because rows may have shifted since this
                                        // listener was set.
                                        for (int j = 0; j < mNewsList.size(); j++) {
                                            if (mNewsList.get(j).getTopic().equals(news.getTopic())) {
                                                mNewsList.get(j).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                                notifyItemChanged(j);
                                                break;
                                            }
                                        }
                                        MediaManager.getInstance().downloadMedia(newsFromDb.getMedia().getSrc(), MessageType.NEWS_TEXT, newsFromDb.getTopic(), false);
                                    } else {
                                        MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
                                    }
                                }
                            });

                            break;
                        case DOWNLOADED:
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.mVideoIconIv.setImageResource(R.drawable.ic_play_arrow);
                            holder.mVideoIconView.setTag(news.getTopic());
                            holder.mVideoIconView.setVisibility(View.VISIBLE);
                            holder.mVideoIconView.setClickable(true);
                            holder.mVideoIconView.setOnClickListener(mOnVideoClickedListener);

                            // The local file is tried first; if it cannot be loaded, the remote
                            // preview is loaded in its place.
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, news.getMedia().getSrc()))
                                    .error(GlideApp.with(MyApplication.getContext())
                                            .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic())))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageIv);
                            break;
                        case DOWNLOADING:
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageIv);
                            // The icon is hidden and made non-clickable; the bar's value is filled
                            // in by the payload bind when progress arrives.
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.mVideoIconView.setVisibility(View.GONE);
                            holder.mVideoIconView.setClickable(false);
                            break;
                    }
                    break;
            }
        } else {
            // Without media, the image view stays visible on tablets and is hidden on other
            // devices; the video controls are hidden in both cases.
            if (ViewUtils.isTablet()) {
                holder.mImageIv.setVisibility(View.VISIBLE);
            } else {
                holder.mImageIv.setVisibility(View.GONE);
            }
            holder.mVideoIconView.setVisibility(View.GONE);
            holder.mProgressBar.setVisibility(View.GONE);
        }
    }

    private void setNewsText(@NonNull NewsViewHolder holder, String text) {
        // Text that DetectHtml reports as HTML is rendered as styled text. FROM_HTML_MODE_COMPACT
        // needs API 24 (N), so older devices use the one-argument fromHtml.
        if (DetectHtml.isHtml(text)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.mTextTv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.mTextTv.setText(Html.fromHtml(text));
            }
        } else {
            holder.mTextTv.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates layouts: position 0 uses news_item, 1 uses news_item_odd, 2 uses news_item
        // again, and so on. The type follows the position, not the item, so inserting at the top
        // changes which layout each existing item should use.
        if (position % 2 == 0) {
            return TYPE_NEWS_ITEM;
        } else {
            return TYPE_NEWS_ITEM_ODD;
        }
    }

    /**
     * Inserts a single item at the top; null is ignored.
     */
    public void addNews(News news) {
        if (news != null) {
            mNewsList.add(0, news);
            notifyItemInserted(0);
        }
    }

    /**
     * Appends at the end. oldItemCount is read before addAll so the announced range starts at the
     * first new row: with 10 items and 5 added, rows 10 to 14 are announced. The list changes at
     * once, but the notification is posted to the calling thread's Looper, so this must be called
     * on a thread that has one.
     */
    public void addNewsList(List<News> newsList) {
        if (newsList != null && newsList.size() > 0) {
            int oldItemCount = mNewsList.size();
            mNewsList.addAll(newsList);
            new Handler().post(() -> notifyItemRangeInserted(oldItemCount, newsList.size()));
        }
    }

    /**
     * Prepends only the items newer than the current top item. The scan reads newsList from the
     * start and stops at the first item that is not strictly newer, so the input must be ordered
     * newest first. With a top timestamp of 100 and input 130, 120, 100, 90, only 130 and 120 are
     * added; an equal timestamp counts as already present. An empty adapter takes the whole list
     * through addNewsList.
     */
    public void addNewerNews(List<News> newsList) {
        if (mNewsList.size() == 0) {
            addNewsList(newsList);
        } else if (newsList != null && newsList.size() > 0) {
            List<News> newerNews = new ArrayList<>();
            for (int i = 0; i < newsList.size(); i++) {
                if (newsList.get(i).getTimestamp() > mNewsList.get(0).getTimestamp()) {
                    newerNews.add(newsList.get(i));
                } else {
                    break;
                }
            }

            if (newerNews.size() > 0) {
                mNewsList.addAll(0, newerNews);
                new Handler().post(() -> notifyItemRangeInserted(0, newerNews.size()));
            }
        }
    }

    /**
     * The parameter is a topic, not a News object; only the first item with that topic is removed,
     * and nothing happens if no topic matches.
     */
    public void removeNews(String news) {
        for (int i = 0; i < mNewsList.size(); i++) {
            if (mNewsList.get(i) != null && mNewsList.get(i).getTopic() != null && mNewsList.get(i).getTopic().equals(news)) {
                mNewsList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // For a card tap, the topic from the view tag is looked up in DbManager and passed on with
        // the stored item's type, but only while a listener is set.
        String newsId = (String) view.getTag();
        News news = DbManager.getInstance().getNewsWithTopic(newsId);

        if (newsId != null && news != null) {
            if (mListener != null) {
                mListener.onClickedOnNews(newsId, news.getType());
            }
        }
    }

    /**
     * Replaces the first item with this topic by a fresh copy from DbManager and rebinds that row.
     */
    public void updateNews(String topic) {
        for (int i = 0, size = mNewsList.size(); i < size; i++) {
            if (mNewsList.get(i) != null && mNewsList.get(i).getTopic().equals(topic)) {
                News news = DbManager.getInstance().getNewsWithTopic(topic);
                mNewsList.set(i, news);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Sets DOWNLOADED on the adapter's copy, so the rebind shows the local video with the play
     * icon.
     */
    public void updateNewsMediaDownloaded(String topic) {
        for (int i = 0, size = mNewsList.size(); i < size; i++) {
            if (mNewsList.get(i) != null && mNewsList.get(i).getTopic().equals(topic)) {
                mNewsList.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Rebinds the visible rows when any of them is a CONFIRM item not yet confirmed, which
     * restarts the blink animation in setNewsItem. The range is inclusive: first 2 and last 5
     * rebind 4 rows starting at row 2. A negative first index or a last index past the end makes
     * it do nothing.
     */
    public void blinkNotConfirmed(int firstVisibleItem, int lastVisibleItem) {
        if (firstVisibleItem >= 0 && lastVisibleItem < mNewsList.size()) {
            boolean notConfirmed = false;
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                if (mNewsList != null && mNewsList.get(i) != null && mNewsList.get(i).getConfirmationType() != null &&
                        mNewsList.get(i).getConfirmationType() == NewsConfirmationType.CONFIRM &&
                        !mNewsList.get(i).isConfirmed()
                ) {
                    notConfirmed = true;
                    break;
                }
            }

            if (notConfirmed) {
                notifyItemRangeChanged(firstVisibleItem, lastVisibleItem - firstVisibleItem + 1);
            }
        }
    }

    /**
     * Replaces the whole list by reporting all old rows removed and all new rows inserted, rather
     * than computing a per-item difference.
     */
    public void updateList(List<News> news) {
        int oldItemCount = mNewsList.size();
        mNewsList.clear();
        mNewsList.addAll(news);
        notifyItemRangeRemoved(0, oldItemCount);
        notifyItemRangeInserted(0, mNewsList.size());
    }

    /**
     * getNews is passed the same constant that getOldestTimestamp returns for an empty list, with
     * 0 as its second argument; otherwise the news for mTag's id is loaded.
     */
    public void updateList() {
        List<News> newsList;
        if (mAllMyTags) {
            newsList = DbManager.getInstance().getNews(4102358400000000L, 0);
        } else {
            newsList = DbManager.getInstance().getNewsFromTag(mTag.getId());
        }
        updateList(newsList);
    }

    /**
     * Stores progress on the first item with this topic that has media, marks it DOWNLOADING and
     * rebinds it with a payload, so the partial bind path changes only the progress bar.
     */
    public void updateDownloadProgress(String topic, int progress) {
        for (int i = 0; i < mNewsList.size(); i++) {
            if (mNewsList.get(i).getTopic().equals(topic) && mNewsList.get(i).getMedia() != null) {
                mNewsList.get(i).setDownloadProgress(progress);
                mNewsList.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                notifyItemChanged(i, "download progress");
                break;
            }
        }
    }

    /**
     * Empties the list; no notification is sent when it was already empty.
     */
    public void clear() {
        int oldSize = mNewsList.size();
        if (oldSize > 0) {
            mNewsList.clear();
            notifyItemRangeRemoved(0, oldSize);
        }
    }

    /**
     * Stops card taps from reaching the listener; comment taps still go to
     * mNewsCommentClickedListener.
     */
    public void removeListener() {
        this.mListener = null;
    }

    /**
     * Returns one less than the timestamp of the last row, so 5000 gives 4999, a value below that
     * row's timestamp. With no rows it returns the same constant that updateList() passes to
     * DbManager.getNews.
     */
    public long getOldestTimestamp() {
        if (mNewsList.size() > 0) {
            long oldestTimestampMicro = mNewsList.get(getItemCount() - 1).getTimestamp();
            oldestTimestampMicro--;
            return oldestTimestampMicro;
        } else {
            return 4102358400000000L;
        }
    }
}
