/*
 * Shows a text bubble above the seek bar's thumb. showPopup builds one PopupWindow around a
 * TextView the first time, measures the new text, centres the bubble over the thumb's share of the
 * track, then moves the window if it is open or opens it. dismissPopup closes it.
 */
package com.quatatec.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar that shows a text bubble (the time being dragged to) above its thumb.
 */
public class QuatatecSeekBar extends SeekBar {
    private PopupWindow popup;
    private TextView popupText;

    public QuatatecSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPopup(String text) {
        if (popup == null) {
            popupText = new TextView(getContext());
            popup = new PopupWindow(popupText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupText.setText(text);
        popupText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The thumb's place on the track, minus half the bubble's width. For example, a width of
        // 300, padding of 10 on each side and progress 50 of 100 give 10 + 280 * 50 / 100 = 150,
        // minus half the text width. Math.max keeps a max of 0 from dividing by zero.
        int x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * getProgress()
                / Math.max(getMax(), 1) - popupText.getMeasuredWidth() / 2;
        // showAsDropDown anchors the window under the bar, so lifting it by the bar's height plus
        // the bubble's height puts it just above.
        int y = -getHeight() - popupText.getMeasuredHeight();
        if (popup.isShowing()) {
            // The -1 width and height keep the window's current size.
            popup.update(this, x, y, -1, -1);
        } else {
            popup.showAsDropDown(this, x, y);
        }
    }

    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
