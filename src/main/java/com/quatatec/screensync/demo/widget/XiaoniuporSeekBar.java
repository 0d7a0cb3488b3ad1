package com.quatatec.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The volume popup's seek bar; its callers use only the SeekBar members.
 */
public class XiaoniuporSeekBar extends SeekBar {

    public XiaoniuporSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
