/*
 * Shows a single image full screen. It tries a local file first and otherwise loads a remote URL
 * chosen by message type. The source, topic and type come from the launching intent on first start
 * and from the saved bundle after recreation. Both paths use the keys "media_src", "topic" and
 * "type", which onSaveInstanceState writes back, so the three stay in step. Back and the home
 * button both close through the shared-element return transition. onClick hands the local file to
 * an outside viewer through a FileProvider URI.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Required for every type. A null value makes onCreate finish the activity before anything is
     * loaded.
     */
    private String mSrc;
    /**
     * May be null only when mType is DATA. The check in onCreate enforces this.
     */
    private String mTopic;
    /**
     * Decoded from an int with MessageType.fromInteger. A missing key falls back to 0.
     */
    private MessageType mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensor orientation lets the photo follow the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The flag is set before setContentView, so the layout is inflated already full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);
        // A null bundle means a fresh launch, so the intent extras apply. Otherwise the values
        // saved by onSaveInstanceState are used.
        if (savedInstanceState == null) {
            Bundle extra = getIntent().getExtras();
            // With no extras all three fields stay null, and the mSrc check below ends the
            // activity.
            if (extra != null) {
                mSrc = extra.getString("media_src", null);
                mTopic = extra.getString("topic", null);
                mType = MessageType.fromInteger(extra.getInt("type", 0));
            }
        } else {
            mSrc = savedInstanceState.getString("media_src", null);
            mTopic = savedInstanceState.getString("topic", null);
            mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
        }

        // Source is always required, and topic is required unless the type is DATA. A USER_IMAGE
        // with a null topic also finishes, even though its remote branch reads only mSrc.
        if (mSrc == null || (mType != MessageType.DATA && mTopic == null)) {
            finish();
        } else {
            ImageView photoImageView = findViewById(R.id.photo_view);

            // The three local lookups run in order, and the first existing file wins. For IMAGE,
            // VIDEO and FILE the path is built from source, topic and type, and it is computed
            // twice, once for the existence check and once for the load.
            if ((mType == MessageType.IMAGE || mType == MessageType.VIDEO || mType == MessageType.FILE)
                    && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))) {
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(photoImageView);
            } else if (mType == MessageType.DATA && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mSrc, mTopic))) {
                // DATA files are looked up by source and topic only. The type is not part of the
                // path.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getStoragePath(mSrc, mTopic))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(photoImageView);
            } else if (mType != MessageType.NEWS_TEXT && mType != MessageType.OPINIONS && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mType, mSrc))) {
                // The fallback local path is keyed by type and source. NEWS_TEXT and OPINIONS skip
                // it, so these two always come from the network. IMAGE, VIDEO or FILE messages
                // that failed the first check are tested here as well.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getStoragePath(mType, mSrc))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(photoImageView);
            } else {
                // No local copy exists, so each type maps to its own remote URL builder.
                switch (mType) {
                    case USER_IMAGE:
                        // A profile image is fetched only if the user is in the local database.
                        // Without a record nothing is loaded and the view stays empty.
                        User user = DbManager.getInstance().getUser(mSrc);
                        if (user != null) {
                            // The signature joins user id and image timestamp. A new timestamp
                            // gives a new cache key, so a changed picture is fetched again instead
                            // of served from disk.
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getUserProfileGlideUrl(mSrc))
                                    .error(android.R.color.transparent)
                                    .placeholder(android.R.color.transparent)
                                    .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .skipMemoryCache(false)
                                    .dontAnimate()
                                    .listener(new RequestListener<Drawable>() {
                                                  // Only the profile-image request carries this
                                                  // listener.
                                                  @Override
                                                  public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                      // Resumes any postponed enter transition on failure
                                                      // as well as success, so the screen never waits on a
                                                      // failed load. Returning false lets Glide set the
                                                      // error drawable as usual.
                                                      PhotoActivity.this.supportStartPostponedEnterTransition();
                                                      return false;
                                                  }

                                                  @Override
                                                  public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                      // Returning false leaves setting the drawable to
                                                      // Glide.
                                                      PhotoActivity.this.supportStartPostponedEnterTransition();
                                                      return false;
                                                  }
                                              }
                                    )
                                    .into(photoImageView);
                        }
                        break;
                    case GROUP_IMAGE:
                        // Group images are looked up by topic, not by source.
                        Group group = DbManager.getInstance().getGroup(mTopic);
                        if (group != null) {
                            // The trim needs a topic at least one character longer than the owner
                            // id, or substring throws. Example: topic "abc/u42" with owner "u42"
                            // gives 7 - 3 - 1 = 3, which loads "abc".
                            if (group.getGroupType() == GroupType.PEER && MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                                // Own peer group: drop the owner id suffix and its separator from the topic
                                GlideApp.with(MyApplication.getContext())
                                        .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic().substring(0, group.getTopic().length() - group.getOwnerId().length() - 1)))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .dontAnimate()
                                        .error(android.R.color.transparent)
                                        .placeholder(android.R.color.transparent)
                                        .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                        .into(photoImageView);
                            } else {
                                // Both group branches key the cache on the full topic plus image
                                // timestamp. Trimming the URL therefore does not change the cache
                                // key.
                                GlideApp.with(MyApplication.getContext())
                                        .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .dontAnimate()
                                        .error(android.R.color.transparent)
                                        .placeholder(android.R.color.transparent)
                                        .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                        .into(photoImageView);
                            }
                        }
                        break;
                    case DATA:
                        // Like the branches above, this is bound to the application context, so
                        // the request is not tied to this activity's lifecycle.
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getDataGlideUrl(mSrc, mTopic))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(photoImageView);
                        break;
                    case OPINIONS:
                        // Glide.with(this) ties the request to the activity, so it is cancelled
                        // when the activity is destroyed.
                        GlideApp.with(this)
                                .load(MediaUtils.getOpinionMediaGlideUrl(mSrc, mTopic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(photoImageView);
                        break;
                    case NEWS_TEXT:
                        GlideApp.with(this)
                                .load(MediaUtils.getNewsMediaGlideUrl(mSrc, mTopic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(photoImageView);
                        break;
                    // Covers every other type, including IMAGE, VIDEO and FILE with no local file,
                    // as a chat message URL built from source and topic.
                    default:
                        GlideApp.with(this)
                                .load(MediaUtils.getChatMessageGlideUrl(mSrc, mTopic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(photoImageView);
                        break;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-requests sensor orientation before the framework applies the new configuration.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The super call comes first, then the three values are stored under the same keys that
        // onCreate and onRestoreInstanceState read.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("media_src", mSrc);
        savedInstanceState.putString("topic", mTopic);
        // Stored as the int from getValue, which fromInteger turns back into the type on restore.
        savedInstanceState.putInt("type", mType.getValue());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already read the same bundle, so it reassigns identical values.
        mSrc = savedInstanceState.getString("media_src", null);
        mTopic = savedInstanceState.getString("topic", null);
        mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
    }

    @Override
    public void onBackPressed() {
        // Plays the return transition before finishing, instead of finishing at once.
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves exactly like the back button. Any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Opens the local image in another app that handles ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without the read grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".provider" and must match the provider declared
        // in the manifest. The file path uses source, topic and type when that file exists, as in
        // onCreate, and otherwise type and source, the third local lookup from onCreate.
        String path = (mType == MessageType.IMAGE || mType == MessageType.VIDEO || mType == MessageType.FILE)
                && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))
                ? MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false)
                : MediaUtils.Storage.getStoragePath(mType, mSrc);
        Uri photoURI = FileProvider.getUriForFile(MyApplication.getContext(),
                MyApplication.getContext()
                        .getApplicationContext()
                        .getPackageName() + ".provider",
                new File(path));
        intent.setDataAndType(photoURI, "image/*");
        startActivity(intent);
    }
}
