/*
 * Preparation finishes at once here whenever a source is set, whereas ijkplayer prepares
 * asynchronously.
 */
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (a player no registry here serves): it loads no library
 * and decodes nothing, and only keeps its source and play state.
 */
public class IjkMediaPlayer {
    private String dataSource;
    private boolean prepared;
    private boolean playing;

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        prepared = dataSource != null;
    }

    public void start() {
        playing = prepared;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        prepared = false;
    }
}
