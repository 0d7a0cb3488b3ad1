package com.quatatec.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.quatatec.screensync.demo.R;

/**
 * Asks before ending a cast or a remote control; the confirm button runs the caller's listener,
 * cancel only closes the dialog.
 */
public class ExitScreenDialog extends Dialog {

    public ExitScreenDialog(Context context, View.OnClickListener onConfirm) {
        super(context);
        setTitle(R.string.exit_screen_title);
        setContentView(R.layout.dialog_exit_screen);
        findViewById(R.id.tv_exit_screen_sure).setOnClickListener(onConfirm);
        findViewById(R.id.tv_exit_screen_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
