package com.ambarella.streamview;

/**
 * Stand-in for the Ambarella stream-view library's listener (a renderer no registry here serves):
 * -2 invalid stream, -1 invalid URL, 0 buffering, 1 playing.
 */
public interface AmbaStreamListener {
    void onStreamViewEvent(int playState);
}
