/*
 * Rate-limits clicks through one process-wide timestamp: isFastDoubleClick accepts a click and
 * records its uptime, then refuses every call within MIN_CLICK_INTERVAL of it.
 */
package com.quarivik.ptwo.utils;

import android.os.SystemClock;

/**
 * 防止重复点击
 */
public class DoubleClickUtils {
    private static final long MIN_CLICK_INTERVAL = 3000;
    private static long lastClickTime;

    /**
     * @return true for a click that comes less than 3 s after the last accepted one
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        // A zero lastClickTime means nothing was accepted yet, so the first call is accepted;
        // refused calls return before the timestamp moves, so the window counts from the last
        // accepted click.
        if (lastClickTime != 0 && time - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
