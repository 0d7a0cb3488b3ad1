/*
 * A ViewPager whose page swiping stays off until setIsPagingEnabled(true). It still reports taps
 * and swipes from the touches it receives to an optional listener.
 */
package com.quatatec.filemanager.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Wrapper for ViewPager
 */
public class CustomViewPager extends ViewPager {
    private OnTouchListener touchListener;
    /**
     * Defaults to false, so both touch methods decline the event and the pager does not scroll.
     */
    private boolean pagingEnabled = false;
    private float downX;
    private float downY;
    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return pagingEnabled && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is a single pointer lifted less than 10 px from where it went down, on
                    // both axes.
                    if (motionEvent.getPointerCount() == 1 && Math.abs(downX - motionEvent.getX()) < 10 && Math.abs(downY - motionEvent.getY()) < 10) {
                        if (touchListener != null) {
                            touchListener.onTap();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Fires onSwipe on each move event that is more than 10 px from the down point
                    // on both axes, so one drag can report many swipes.
                    if (Math.abs(downX - motionEvent.getX()) > 10 && Math.abs(downY - motionEvent.getY()) > 10) {
                        if (touchListener != null) {
                            touchListener.onSwipe();
                        }
                    }
                    break;
            }
            return pagingEnabled && super.onTouchEvent(motionEvent);
        } catch (Exception e) {
            // An exception from ViewPager's own handling is swallowed, and the event is reported
            // as unhandled.
            return false;
        }

    }

    public void setIsPagingEnabled(boolean value){
        pagingEnabled = value;
    }

    /**
     * Takes the pager's own listener type, so this overloads View's setOnTouchListener rather than
     * replacing it.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnTouchListener {
        void onTap();
        void onSwipe();
    }
}
