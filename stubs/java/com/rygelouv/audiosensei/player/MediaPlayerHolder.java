/*
 * Stand-in for the AudioSensei player library (com.rygelouv.audiosensei.player.MediaPlayerHolder),
 * which Maven Central does not serve. Owns the one android.media.MediaPlayer that all
 * AudioSenseiPlayerViews share, so one audio plays at a time.
 */
package com.rygelouv.audiosensei.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * The shared audio player and the view that currently shows it.
 */
public class MediaPlayerHolder {

    private static MediaPlayerHolder sInstance;

    private MediaPlayer mMediaPlayer;
    private String mAudioId;
    private AudioSenseiPlayerView mView;

    /**
     * Told when an audio has played to its end.
     */
    public interface OnCompletionListener {
        void onCompletion();
    }

    static synchronized MediaPlayerHolder getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayerHolder();
        }
        return sInstance;
    }

    /**
     * Plays, pauses or resumes the view's audio; another audio that is playing stops.
     */
    void toggle(AudioSenseiPlayerView view, String path, String audioId) {
        if (mMediaPlayer != null && mAudioId != null && mAudioId.equals(audioId)) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }
            mView = view;
            view.update();
            return;
        }
        stop();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setOnCompletionListener(mp -> stop());
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mAudioId = audioId;
            mView = view;
            view.update();
        } catch (IOException | RuntimeException e) {
            Log.e("audio", "cannot play " + path, e);
            stop();
        }
    }

    /**
     * Lets the view show the player if it shows the audio that plays; a view that showed the
     * player and now shows another audio lets go of it.
     */
    void attach(AudioSenseiPlayerView view, String audioId) {
        if (mMediaPlayer != null && mAudioId != null && mAudioId.equals(audioId)) {
            mView = view;
        } else if (mView == view) {
            mView = null;
        }
    }

    boolean isShownBy(AudioSenseiPlayerView view) {
        return mMediaPlayer != null && mView == view;
    }

    boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    int getPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Stops and releases the player; its view goes back to the start.
     */
    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mAudioId = null;
        AudioSenseiPlayerView view = mView;
        mView = null;
        if (view != null) {
            view.update();
        }
    }
}
