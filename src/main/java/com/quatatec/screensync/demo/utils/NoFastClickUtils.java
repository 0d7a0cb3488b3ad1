package com.quatatec.screensync.demo.utils;

/**
 * Tells a click that follows the last one too soon (true = drop it).
 */
public class NoFastClickUtils {

    private static final long MIN_DELAY = 1000;
    private static long lastClickTime;
    private static long lastNewClickTime;

    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_DELAY;
        lastClickTime = now;
        return fast;
    }

    public static synchronized boolean isNewFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastNewClickTime < MIN_DELAY;
        lastNewClickTime = now;
        return fast;
    }
}
