/*
 * Shows a list of media items as image or video tiles and loads each picture with Glide, using
 * URLs built from the item's source and the topic. The topic's group type decides the URL builder.
 * For news groups, the constructor loads the matching News record once, and its media download
 * status decides whether a video tile offers play, download or a progress bar. A tap on an image
 * tile stores nothing else: onClick reads the position from the view tag and passes the item and
 * topic to the media click listener. update swaps in fresh news data at index 0 and rebinds that
 * item.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.fragments.misc.MediaDetailsFragment;

public class MediaDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * View type codes returned by getItemViewType and used by onCreateViewHolder and
     * onBindViewHolder to pick the layout and holder class.
     */
    private static final int IMAGE_TYPE = 0;
    private static final int VIDEO_TYPE = 1;

    /**
     * Held by reference, not copied, and update writes into it, so the list passed in must accept
     * set at index 0.
     */
    private List<BaseMedia> mMedia;
    private String mTopic;

    private MediaDetailsFragment.OnMediaClickedListener mOnMediaClickListener;
    private View.OnClickListener mOnVideoClickedListener;
    /**
     * Stays null unless the topic's group type is NEWS, and video tiles in news groups render
     * nothing extra while it is null.
     */
    private News mNews;

    public MediaDetailsAdapter(List<BaseMedia> media, String topic, MediaDetailsFragment.OnMediaClickedListener mediaClickListener,
                               View.OnClickListener onVideoClickedListener) {
        this.mTopic = topic;
        this.mMedia = media;

        this.mOnMediaClickListener = mediaClickListener;
        this.mOnVideoClickedListener = onVideoClickedListener;

        // The News record is read once here; later status changes reach the adapter only through
        // update or the download click handler.
        if (GroupsHelper.getGroupType(mTopic) == GroupType.NEWS) {
            this.mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than VIDEO_TYPE, including unknown codes, gets the image layout and
        // an ImageViewHolder.
        switch (viewType) {
            case VIDEO_TYPE:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_video_item, parent, false);
                return new VideoViewHolder(v);
            case IMAGE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_image_item, parent, false);
                return new ImageViewHolder(v);
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_image_item, parent, false);
                return new ImageViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        BaseMedia type = mMedia.get(position);

        // Only VIDEO media maps to VIDEO_TYPE; every other media type is shown as an image.
        switch (type.getType()) {
            case VIDEO:
                return VIDEO_TYPE;
            default:
                return IMAGE_TYPE;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case IMAGE_TYPE:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

                // The position tag is what onClick casts back to int to find the tapped item.
                imageViewHolder.mView.setTag(position);
                imageViewHolder.mView.setOnClickListener(this);

                // A group type other than NEWS or OPINION starts no Glide load, so the image view
                // keeps whatever it showed before.
                switch (GroupsHelper.getGroupType(mTopic)) {
                    case NEWS:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getNewsMediaGlideUrl(mMedia.get(position).getSrc(), mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(imageViewHolder.mImageIv);
                        break;
                    case OPINION:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getOpinionMediaGlideUrl(mMedia.get(position).getSrc(), mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(imageViewHolder.mImageIv);
                        break;
                }
                break;
            case VIDEO_TYPE:
                VideoViewHolder holder2 = (VideoViewHolder) holder;

                // The position tag is overwritten in the news branches below: by the topic when
                // downloaded, or by the media source when not yet downloaded.
                holder2.mView.setTag(position);

                switch (GroupsHelper.getGroupType(mTopic)) {
                    case NEWS:
                        if (mNews != null) {
                            // The download status of the single cached News record drives the tile
                            // state, whatever the item's position.
                            switch (mNews.getMediaDownloadStatus()) {
                                case DOWNLOADED:
                                    holder2.mProgressBar.setVisibility(View.GONE);
                                    holder2.mVideoIconIv.setImageResource(R.drawable.ic_play_arrow);
                                    // The tag now carries the news topic for the video click
                                    // listener instead of a position.
                                    holder2.mView.setTag(mNews.getTopic());
                                    holder2.mVideoIconView.setVisibility(View.VISIBLE);
                                    // A non-clickable icon does not consume touches, so taps on it
                                    // reach the item view's listener set next.
                                    holder2.mVideoIconView.setClickable(false);
                                    holder2.mView.setOnClickListener(mOnVideoClickedListener);

                                    // The thumbnail is taken from the locally stored video file,
                                    // not from a network preview.
                                    GlideApp.with(MyApplication.getContext())
                                            .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mNews.getMedia().getSrc()))
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .into(holder2.mImageIv);
                                    break;
                                case NOT_DOWNLOADED:
                                case TRANSMISSION_FAILED:
                                    GlideApp.with(MyApplication.getContext())
                                            .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic()))
                                            .error(R.drawable.uplink_image_placeholder)
                                            .placeholder(R.drawable.uplink_image_placeholder)
                                            .skipMemoryCache(false)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .into(holder2.mImageIv);

                                    holder2.mProgressBar.setVisibility(View.GONE);

                                    // The media source is kept in the tag so the click handler can
                                    // find which list entry to refresh.
                                    holder2.mView.setTag(mMedia.get(position).getSrc());

                                    holder2.mVideoIconView.setVisibility(View.VISIBLE);
                                    holder2.mVideoIconIv.setImageResource(R.drawable.ic_file_download);

                                    holder2.mView.setOnClickListener(view -> {
                                        String mediaSrc = (String) view.getTag();
                                        // The status is read again from the database rather than
                                        // from mNews, so a download already started elsewhere is
                                        // not started twice.
                                        News finalNews = DbManager.getInstance().getNewsWithTopic(mTopic);

                                        if ((finalNews.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) ||
                                                (finalNews.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED)) {
                                            // Downloading writes to external storage, so without
                                            // that permission only a snackbar message is shown.
                                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(),
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                                // The first item whose source equals the tag is
                                                // marked DOWNLOADING and rebound, so it switches to
                                                // the progress state before the download call.
                                                for (int i = 0; i < mMedia.size(); ++i) {
                                                    if (mMedia.get(i).getSrc().equals(mediaSrc)) {
                                                        mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                                        notifyItemChanged(i);
                                                        break;
                                                    }
                                                }

                                                // The download always uses the cached News record's
                                                // own media source, not the tapped item's.
                                                MediaManager.getInstance().downloadMedia(mNews.getMedia().getSrc(), MessageType.VIDEO, mNews.getTopic(), false);
                                            } else
                                                MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
                                        }
                                    });
                                    break;
                                case DOWNLOADING:
                                    GlideApp.with(MyApplication.getContext())
                                            .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic()))
                                            .error(R.drawable.uplink_image_placeholder)
                                            .placeholder(R.drawable.uplink_image_placeholder)
                                            .skipMemoryCache(false)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .into(holder2.mImageIv);

                                    // While downloading, the play or download icon is hidden and
                                    // the progress bar is shown instead.
                                    holder2.mProgressBar.setVisibility(View.VISIBLE);

                                    holder2.mVideoIconView.setVisibility(View.GONE);
                                    // Taps are ignored until the status changes and the item is
                                    // bound again.
                                    holder2.mView.setClickable(false);
                                    break;
                            }
                        }
                        break;
                    case OPINION:
                        // Opinion videos only show a thumbnail from the opinion media URL; no play
                        // or download state is set here.
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getOpinionMediaGlideUrl(mMedia.get(position).getSrc(), mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder2.mImageIv);
                        break;
                }
                break;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mMedia.size();
    }

    @Override
    public void onClick(View view) {
        // The tag must be the Integer position set for image tiles; other tag types would fail
        // this cast.
        int position = (int) view.getTag();

        // The click is dropped when no listener or no list is present.
        if (mOnMediaClickListener != null && mMedia != null) {
            mOnMediaClickListener.onMediaClicked(mMedia.get(position), mTopic);
        }
    }

    public void update(News news) {
        mNews = news;

        // When a News has media, it replaces the first list entry and only position 0 is rebound;
        // when it has none, only the cached record changes. Position 0 must already exist in the
        // list.
        if (mNews != null && mNews.getMedia() != null) {
            mMedia.set(0, mNews.getMedia());
            notifyItemChanged(0);
        }
    }

    /**
     * Holds the parts shared by image and video tiles: the root view used for tags and clicks, and
     * the image view that Glide fills.
     */
    public abstract static class MediaViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView mImageIv;

        public MediaViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            this.mImageIv = itemView.findViewById(R.id.opinion_media_item_iv);
        }
    }

    public static class ImageViewHolder extends MediaViewHolder {

        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds the video icon container, its icon image and the progress bar that onBindViewHolder
     * toggles for each download status.
     */
    public static class VideoViewHolder extends MediaViewHolder {
        ImageView mVideoIconIv;
        View mVideoIconView;
        ProgressBar mProgressBar;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.mVideoIconView = itemView.findViewById(R.id.opinion_media_item_video_icon);
            this.mVideoIconIv = itemView.findViewById(R.id.opinion_media_item_video_icon_iv);
            this.mProgressBar = itemView.findViewById(R.id.opinion_media_item_video_progressbar);
        }
    }
}
