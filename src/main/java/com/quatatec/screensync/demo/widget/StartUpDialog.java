package com.quatatec.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.quatatec.screensync.demo.R;

/**
 * Shown while waiting for the receiver's answer; Back cancels it, since the answer may never come.
 */
public class StartUpDialog extends Dialog {

    public StartUpDialog(Context context) {
        super(context);
        setTitle(R.string.start_up_waiting);
        setContentView(new ProgressBar(context));
    }
}
