/*
 * Provides static helpers that inflate a layout with no parent and report the default display's
 * real size in pixels.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

class Util {
    /**
     * Filled by the first call to either getter and reused afterwards. Both getters therefore
     * return the size measured then, even after a rotation or when given another context.
     */
    private static Point screenSize;

    static View inflate(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    static int getScreenWidth(Context context) {
        if (screenSize == null) {
            screenSize = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // getRealSize counts the full display, including areas taken by system decorations.
            display.getRealSize(screenSize);
        }
        return screenSize.x;
    }

    static int getScreenHeight(Context context) {
        if (screenSize == null) {
            screenSize = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getRealSize(screenSize);
        }
        return screenSize.y;
    }
}
