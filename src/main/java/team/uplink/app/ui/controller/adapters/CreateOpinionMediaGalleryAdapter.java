/*
 * Pages through a list of image and video media in a ViewPager, inflating one layout per item and
 * loading its picture with Glide. The adapter also takes page-change callbacks to remember the
 * selected position, which getCurrentPosition reports. setMedia and removeMedia edit the list
 * passed to the constructor in place and notify the pager. Because getItemPosition always returns
 * POSITION_NONE, every page is then recreated.
 */
package team.uplink.app.ui.controller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;

@SuppressWarnings("unused")
class CreateOpinionMediaGalleryAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private List<BaseMedia> mMedia;
    /**
     * Starts at 0 and changes only through onPageSelected, so it follows the pager only if this
     * adapter is also registered as its page-change listener.
     */
    private int mCurrentPosition;
    private Context mContext;

    public CreateOpinionMediaGalleryAdapter(List<BaseMedia> media, Context context) {
        this.mMedia = media;
        this.mCurrentPosition = 0;
        this.mContext = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Only IMAGE and VIDEO have layouts; for any other type nothing is inflated or added and
        // null is returned.
        MediaType mediaType = mMedia.get(position).getType();
        ViewGroup layout = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (mediaType) {
            case IMAGE:
                layout = (ViewGroup) inflater.inflate(R.layout.create_opinion_image_item, container, false);
                break;
            case VIDEO:
                layout = (ViewGroup) inflater.inflate(R.layout.create_opinion_video_item, container, false);
                break;
            default:
                break;
        }
        if (layout != null) {
            container.addView(layout);

            // Both layouts must contain the image view, touch layout and delete area looked up
            // here, or findViewById returns null and the calls on it fail; the memory cache is
            // skipped, so each rebuilt page decodes its source again.
            ImageView imageView = layout.findViewById(R.id.opinion_media_item_iv);
            GlideApp.with(MyApplication.getContext())
                    .load(mMedia.get(position).getSrc())
                    .skipMemoryCache(true)
                    .into(imageView);
            View touchView = layout.findViewById(R.id.opinion_media_item_layout);
            // The position is stored in the tags; getItemPosition makes removeMedia rebuild every
            // page, so the tags stay current.
            touchView.setTag(position);
            touchView.setOnClickListener(CreateOpinionMediaGalleryAdapter.this);

            View deleteMedia = layout.findViewById(R.id.opinion_media_item_delete_rl);
            // The delete area carries the position as its tag too; no click listener is set on it
            // here.
            deleteMedia.setTag(position);
        }
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mMedia.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged each
        // page goes through destroyItem and instantiateItem; removing index 0 from three items
        // rebuilds the old second item at position 0 with tag 0.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mMedia.get(position).geName();
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // unused
    }

    @Override
    public void onPageSelected(int position) {
        this.mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // unused
    }

    @Override
    public void onClick(View v) {
        // unused
    }

    public void clickedOnViewPager(boolean deleteActive) {
        // unused
    }

    public void setMedia(BaseMedia media) {
        // Replaces the whole list with a single item; the list is the caller's own object, so the
        // caller sees the change too.
        mMedia.clear();
        mMedia.add(media);
        this.notifyDataSetChanged();
    }

    public void removeMedia(int position) {
        // List.remove(int) shifts later items down by one and throws for a position outside 0 to
        // size minus 1.
        mMedia.remove(position);
        this.notifyDataSetChanged();

    }
}
