package com.quatatec.screensync.demo;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Gesture listener that the remote-control screen extends with its own handlers; the context is
 * taken for its callers' form and not needed by the base handlers.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    public MyGestureListener(Context context) {
    }
}
