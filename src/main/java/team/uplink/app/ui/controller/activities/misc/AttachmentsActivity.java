/*
 * Shows a news item's attachments in a swipeable pager, opening at the attachment whose src
 * matches the "media_src" extra. With a "topic" the item comes from the database; otherwise it is
 * Gson-decoded from the "json" extra, and mIsNormalItem becomes false and is passed to
 * AttachmentsPagerAdapter. FILE attachments are removed from the item's list in place before
 * paging, so positions count only the remaining media. A page listener, added in onResume and
 * removed in onPause, keeps mCurrentPosition on the shown page.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.AttachmentsPagerAdapter;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class AttachmentsActivity extends BaseActivity {

    private ViewPagerFixed mPager;
    /**
     * Index into the filtered attachment list. It stays 0 when no src matches.
     */
    private int mCurrentPosition;
    private News mNews;
    private String mSrc;
    private String mTopic;

    /**
     * False only when the item was decoded from JSON instead of read from the database.
     */
    private boolean mIsNormalItem = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_flipper);
        // Lets the screen rotate with the device sensor.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        String json = null;
        mTopic = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.mTopic = extras.getString("topic", null);
                this.mSrc = extras.getString("media_src", null);
                json = extras.getString("json", null);
            }
        } else {
            this.mTopic = savedInstanceState.getString("topic", null);
            this.mSrc = savedInstanceState.getString("media_src", null);
            json = savedInstanceState.getString("json", null);
        }

        // Example: extras with json and media_src but no topic decode the item from JSON. With a
        // topic present, any json is ignored.
        if (mTopic == null) {
            this.mNews = new GsonBuilder().create().fromJson(json, News.class);
            mIsNormalItem = false;
        } else {
            this.mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        }

        // Both the item and the target src are required. The branch below also finishes when the
        // item has no attachment list.
        if ((mNews == null) || (mSrc == null)){
            finish();
        } else {
            if(mNews.getAttachments() != null) {
                // The i-- after a removal revisits the element that shifted into the freed slot.
                // Example: [IMG, FILE, FILE, VID] at i=1 becomes [IMG, FILE, VID]; i returns to 1,
                // and that FILE is removed too, leaving [IMG, VID].
                for (int i = 0; i < mNews.getAttachments().size(); i++) {
                    if (mNews.getAttachments().get(i).getType() == MediaType.FILE) {
                        mNews.getAttachments().remove(i);
                        i--;
                    }
                }

                for (int i = 0; i < mNews.getAttachments().size(); i++) {
                    // The src match ignores case, and the first match wins.
                    if (mNews.getAttachments().get(i).getSrc().equalsIgnoreCase(this.mSrc)) {
                        this.mCurrentPosition = i;
                        break;
                    }
                }


                AttachmentsPagerAdapter mPagerAdapter = new AttachmentsPagerAdapter(getSupportFragmentManager(),
                        this.mNews,
                        mIsNormalItem);
                this.mPager = (ViewPagerFixed) findViewById(R.id.news_flipper_pager);
                mPager.setAdapter(mPagerAdapter);
                // Jumps to the target page without a scroll animation.
                mPager.setCurrentItem(this.mCurrentPosition, false);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("topic", mTopic);
        outState.putString("media_src", mSrc);
        // The whole item is stored as JSON next to topic and src, so an item without a topic can
        // be rebuilt from saved state in onCreate.
        outState.putString("json", new GsonBuilder().create().toJson(mNews));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.mTopic = savedInstanceState.getString("topic", null);
        this.mSrc = savedInstanceState.getString("media_src", null);
        savedInstanceState.getString("json", null);

        // Only topic-backed items are reloaded here, using the same FILE filter and src search as
        // onCreate.
        if ((this.mTopic != null) && (this.mSrc != null)) {
            mNews = DbManager.getInstance().getNewsWithTopic(mTopic);

            for(int i = 0; i < mNews.getAttachments().size(); i++){
                if(mNews.getAttachments().get(i).getType() == MediaType.FILE){
                    mNews.getAttachments().remove(i);
                    i--;
                }
            }

            for(int i = 0; i < mNews.getAttachments().size(); i++){
                if(mNews.getAttachments().get(i).getSrc().equalsIgnoreCase(this.mSrc)) {
                    this.mCurrentPosition = i;
                    break;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new listener is made on each resume, because onPause nulls the field.
        if (this.mPageChangedListener == null) {
            this.mPageChangedListener = new MediaPageChangedListener();
        }
        if (this.mPager != null) {
            this.mPager.addOnPageChangeListener(this.mPageChangedListener);
        }
    }

    @Override
    protected void onPause() {
        if (this.mPager != null && this.mPageChangedListener != null) {
            this.mPager.removeOnPageChangeListener(this.mPageChangedListener);
            this.mPageChangedListener = null;
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //<editor-fold desc="Listeners">
    private MediaPageChangedListener mPageChangedListener;

    //</editor-fold>

    public class MediaPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps mCurrentPosition in step with the user's swipes.
            mCurrentPosition = position;
        }

    }
}
