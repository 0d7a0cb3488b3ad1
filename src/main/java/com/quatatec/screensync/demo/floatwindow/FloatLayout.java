/*
 * Wraps one floating view in a FrameLayout that adds itself to the WindowManager as a
 * non-focusable overlay at an absolute position. applyBuilder must run before addToWindow, because
 * it fills the layout params and adds the child. When move type 2 is set, onInterceptTouchEvent
 * records the down point and takes the gesture once it passes the touch slop. onTouchEvent then
 * moves the window by the finger's raw offset.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Holds a floating window's view and adds itself to the WindowManager as an overlay. With move
 * type 2 a drag past the touch slop moves the window; shorter touches reach the child view.
 */
public class FloatLayout extends FrameLayout {

    private final WindowManager windowManager;

    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    private final int touchSlop;

    private int moveType;

    private float downX;

    private float downY;

    private int startX;

    private int startY;

    public FloatLayout(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void applyBuilder(FloatWindow.Builder builder) {
        moveType = builder.moveType;
        // Overlays need TYPE_APPLICATION_OVERLAY from Android O on; older releases use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        // Top-start gravity makes x and y offsets from the top-left, which the drag arithmetic
        // relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = builder.x;
        params.y = builder.y;
        params.width = builder.width;
        params.height = builder.height;
        addView(builder.view);
    }

    void addToWindow() {
        windowManager.addView(this, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (moveType != 2) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used because the window moves under the finger, which
            // would shift view-local ones.
            downX = ev.getRawX();
            downY = ev.getRawY();
            startX = params.x;
            startY = params.y;
            return false;
        }
        // With a slop of 8, a move of 10 px returns true and takes the gesture; a move of 5 px
        // leaves it with the child.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (moveType != 2) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Start x 100, down at 50, finger now at 80: x becomes 130.
            params.x = startX + (int) (ev.getRawX() - downX);
            params.y = startY + (int) (ev.getRawY() - downY);
            windowManager.updateViewLayout(this, params);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
