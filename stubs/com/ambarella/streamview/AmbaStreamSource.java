package com.ambarella.streamview;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Ambarella stream-view library's stream source (a renderer no registry here
 * serves): it connects nowhere and only reports, on the main thread, what it would do with the
 * URL: -1 for a URL that is not an rtsp URL, else 0 (buffering) then 1 (playing).
 */
public class AmbaStreamSource {
    private static AmbaStreamListener listener;

    public static void setListener(AmbaStreamListener streamListener) {
        listener = streamListener;
    }

    public static void startWifi(String url) {
        final boolean valid = url != null && url.startsWith("rtsp://");
        final AmbaStreamListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (!valid) {
                    target.onStreamViewEvent(-1);
                    return;
                }
                target.onStreamViewEvent(0);
                target.onStreamViewEvent(1);
            }
        });
    }
}
