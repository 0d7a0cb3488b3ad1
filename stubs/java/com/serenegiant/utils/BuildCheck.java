// Stand-in for serenegiant's common library (com.serenegiant.utils), which no registry serves.
package com.serenegiant.utils;

import android.os.Build;

/**
 * Stand-in for com.serenegiant.utils.BuildCheck (serenegiant's common library, not served by a
 * registry): the one check its caller makes, written from ScreenRecordService.
 */
public final class BuildCheck {
    private BuildCheck() {
    }

    /** Android 5.0 (API 21) or later: MediaProjectionManager exists from there on. */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
