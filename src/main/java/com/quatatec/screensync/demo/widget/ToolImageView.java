package com.quatatec.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatatec.screensync.demo.R;

/**
 * A tool button of the remote-control screen (mouse, keyboard, brush, eraser). It keeps a state:
 * 0 off, 1 on, 2 the tool's second step (the brush's colour choice, the eraser's way back to the
 * brush). Its background shows whether it is on; the screen sets the icon.
 */
public class ToolImageView extends ImageView {
    private int state = 0;

    public ToolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
    }

    /** On (state 1) or off (state 0). */
    public void setCheck(boolean checked) {
        state = checked ? 1 : 0;
        showState();
    }

    /** Steps the named tool to its next state: 0 → 1 → 2 → 0. */
    public void setCheck(String tool) {
        state = (state + 1) % 3;
        showState();
    }

    public boolean getChecked() {
        return state != 0;
    }

    public int getIsDoodleCheck() {
        return state;
    }

    public void reset() {
        state = 0;
        showState();
    }

    public void setActivate() {
        state = 1;
        showState();
    }

    private void showState() {
        setBackgroundResource(state == 0 ? R.color.tool_unchecked : R.color.tool_checked);
    }
}
