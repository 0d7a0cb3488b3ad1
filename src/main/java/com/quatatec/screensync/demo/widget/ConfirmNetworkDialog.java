package com.quatatec.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.quatatec.screensync.demo.R;

/**
 * Tells the user that the scanned receiver is not on this network or the code is not valid; the
 * OK button runs the caller's listener.
 */
public class ConfirmNetworkDialog extends Dialog {

    public ConfirmNetworkDialog(Context context, View.OnClickListener onOk) {
        super(context);
        setTitle(R.string.confirm_network_title);
        setContentView(R.layout.dialog_confirm_network);
        findViewById(R.id.tv_confirm_network_ok).setOnClickListener(onOk);
    }
}
