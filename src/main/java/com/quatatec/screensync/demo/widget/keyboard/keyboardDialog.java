package com.quatatec.screensync.demo.widget.keyboard;

import android.app.Activity;
import android.app.Dialog;

/**
 * The dialog that holds the soft keyboard of dialog_keyboard.
 */
public class keyboardDialog extends Dialog {

    public keyboardDialog(Activity activity, int theme) {
        super(activity, theme);
    }
}
