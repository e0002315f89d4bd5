/*
 * Plays one video at a time on this SurfaceView: setVideoPath builds a fresh IjkMediaPlayer that
 * draws into the surface holder and prepares it asynchronously, while start and isPlaying act on
 * that player only once one exists. setMediaController keeps at most one controller anchored to
 * this view.
 */
package com.quarivik.ptwo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A surface that plays a video path through IjkMediaPlayer.
 */
public class VideoView extends SurfaceView {
    private IjkMediaPlayer mMediaPlayer;
    private MediaController mMediaController;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Anchors the controller to this view; null detaches the one that was set. */
    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            // Hides the old controller before replacing it, so it does not stay on screen tied to
            // this view.
            mMediaController.hide();
        }
        mMediaController = controller;
        if (controller != null) {
            controller.setAnchorView(this);
        }
    }

    /** Opens a new player on the path, releasing the one before. */
    public void setVideoPath(String path) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.setDisplay(getHolder());
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public boolean isPlaying() {
        // False before any path was set, because no player exists yet.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
}
