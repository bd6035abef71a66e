/*
 * Stand-in for the AudioSensei player library (com.rygelouv.audiosensei.player.AudioSenseiPlayerView),
 * which Maven Central does not serve. A play/pause button, a seek bar and the played time of one
 * audio file, played through the shared MediaPlayerHolder.
 */
package com.rygelouv.audiosensei.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Player controls for one audio file.
 */
public class AudioSenseiPlayerView extends LinearLayout {

    private static final int UPDATE_INTERVAL_MS = 500;

    private final ImageButton mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeTv;
    private final Runnable mUpdater = this::update;
    private String mPath;
    private String mAudioId;

    public AudioSenseiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mPlayButton = new ImageButton(context);
        mPlayButton.setBackground(null);
        mPlayButton.setOnClickListener(v -> {
            if (mPath != null) {
                MediaPlayerHolder.getInstance().toggle(this, mPath, mAudioId);
            }
        });
        addView(mPlayButton);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && MediaPlayerHolder.getInstance().isShownBy(AudioSenseiPlayerView.this)) {
                    MediaPlayerHolder.getInstance().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTimeTv = new TextView(context);
        addView(mTimeTv);
        update();
    }

    /**
     * Sets the audio file this view plays.
     *
     * @param path    path of the audio file
     * @param audioId id of the audio, which tells whether the playing audio is this one
     */
    public void setAudioTarget(String path, String audioId) {
        mPath = path;
        mAudioId = audioId;
        MediaPlayerHolder.getInstance().attach(this, audioId);
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mUpdater);
        super.onDetachedFromWindow();
    }

    /**
     * Shows the player's state if it plays this view's audio, else the start; repeats while
     * playing.
     */
    void update() {
        removeCallbacks(mUpdater);
        MediaPlayerHolder holder = MediaPlayerHolder.getInstance();
        boolean shown = holder.isShownBy(this);
        int position = shown ? holder.getPosition() : 0;
        mPlayButton.setImageResource(shown && holder.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mSeekBar.setMax(shown ? holder.getDuration() : 0);
        mSeekBar.setProgress(position);
        mTimeTv.setText(String.format(Locale.getDefault(), "%d:%02d", position / 60000, position / 1000 % 60));
        if (shown && holder.isPlaying()) {
            postDelayed(mUpdater, UPDATE_INTERVAL_MS);
        }
    }
}
