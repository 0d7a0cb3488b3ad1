/*
 * Writes debug and error messages to logcat under one shared "FloatWindow" tag.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.util.Log;

class LogUtil {
    static void logDebug(String msg) {
        Log.d("FloatWindow", msg);
    }

    static void logError(String msg) {
        Log.e("FloatWindow", msg);
    }
}
