/*
 * Plays a single video full screen, the moving counterpart of PhotoActivity. The source, topic and
 * type come from the launching intent ("media_src", "topic", "type"; a news that is not in the
 * database comes as "json" instead of "topic") on first start and from the saved bundle after
 * recreation. A local copy is played if one exists, otherwise the video is streamed from the media
 * server with the user's Basic authorisation, the URL chosen by message type as PhotoActivity does.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import team.uplink.app.R;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public class VideoActivity extends BaseActivity {

    /**
     * Required. A null value makes onCreate finish the activity.
     */
    private String mSrc;
    /**
     * The chat topic or tag id of the video; required unless the type is DATA.
     */
    private String mTopic;
    /**
     * Decoded from an int with MessageType.fromInteger. A missing key falls back to 0.
     */
    private MessageType mType;
    /**
     * Where playback stood, kept across recreation.
     */
    private int mPosition;

    private VideoView mVideoView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        Bundle values = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (values != null) {
            mSrc = values.getString("media_src", null);
            mTopic = values.getString("topic", null);
            mType = MessageType.fromInteger(values.getInt("type", 0));
            mPosition = values.getInt("position", 0);
            String json = values.getString("json", null);
            if (mTopic == null && json != null) {
                News news = new GsonBuilder().create().fromJson(json, News.class);
                if (news != null) {
                    mTopic = news.getTopic();
                }
            }
        }

        if (mSrc == null || (mType != MessageType.DATA && mTopic == null)) {
            finish();
            return;
        }

        mVideoView = findViewById(R.id.video_view);
        mProgressBar = findViewById(R.id.video_progress);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBar.setVisibility(View.GONE);
                mVideoView.seekTo(mPosition);
                mVideoView.start();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w("video", "cannot play " + mSrc + " (" + what + "/" + extra + ")");
                mProgressBar.setVisibility(View.GONE);
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.video_not_playable);
                return true;
            }
        });

        String localPath = getLocalPath();
        if (localPath != null) {
            mVideoView.setVideoURI(Uri.fromFile(new File(localPath)));
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Basic " + MediaUtils.getBase64AuthString());
            mVideoView.setVideoURI(Uri.parse(getRemoteUrl()), headers);
        }
    }

    /**
     * The local copy: a chat video lies in its topic's media folder, a news or opinion video in
     * the video folder. Null when neither exists.
     */
    private String getLocalPath() {
        if (mType == MessageType.VIDEO) {
            String path = MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false);
            if (MediaUtils.fileExists(path)) {
                return path;
            }
        } else if (mType == MessageType.DATA) {
            String path = MediaUtils.Storage.getStoragePath(mSrc, mTopic);
            if (MediaUtils.fileExists(path)) {
                return path;
            }
        }
        String path = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mSrc);
        return MediaUtils.fileExists(path) ? path : null;
    }

    /**
     * Each type has its own media path on the server; any other type is a chat message.
     */
    private String getRemoteUrl() {
        switch (mType) {
            case DATA:
                return MediaUtils.getDataGetUrl(mSrc, mTopic);
            case OPINION:
            case OPINIONS:
                return MediaUtils.getOpinionMediaGetUrl(mSrc, mTopic);
            case NEWS_TEXT:
                return MediaUtils.getNewsMediaGetUrl(mSrc, mTopic);
            default:
                return MediaUtils.getChatMessageGetUrl(mSrc, mTopic);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("media_src", mSrc);
        savedInstanceState.putString("topic", mTopic);
        savedInstanceState.putInt("type", mType.getValue());
        savedInstanceState.putInt("position", mPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
