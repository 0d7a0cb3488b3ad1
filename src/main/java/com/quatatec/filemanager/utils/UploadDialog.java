/*
 * A dialog with two buttons, tv_upload and tv_push, that both report to one click listener
 * supplied by the caller.
 */
package com.quatatec.filemanager.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.quatatec.filemanager.R;

public class UploadDialog extends Dialog {

    private View.OnClickListener clickListener;

    public UploadDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_upload_push);

        // Binds once, when the dialog is first created, so setOnClickListener must be called
        // before show(); a listener set later never reaches the buttons.
        bindClickListeners();
    }

    protected void bindClickListeners() {
        findViewById(R.id.tv_upload).setOnClickListener(clickListener);
        findViewById(R.id.tv_push).setOnClickListener(clickListener);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
