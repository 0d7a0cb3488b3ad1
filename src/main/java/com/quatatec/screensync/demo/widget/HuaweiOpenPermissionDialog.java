package com.quatatec.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.quatatec.screensync.demo.R;

/**
 * Tells the user to allow the app to run in the background; the go button runs the caller's
 * listener (which opens the vendor's settings page), cancel only closes the dialog.
 */
public class HuaweiOpenPermissionDialog extends Dialog {

    public HuaweiOpenPermissionDialog(Context context, View.OnClickListener onGo) {
        super(context);
        setTitle(R.string.huawei_permission_title);
        setContentView(R.layout.dialog_huawei_permission);
        findViewById(R.id.tv_huawei_permission_go).setOnClickListener(onGo);
        findViewById(R.id.tv_huawei_permission_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
