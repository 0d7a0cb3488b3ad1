/*
 * Shows a centered progress dialog with no dimming and a single text message. The message lives in
 * a field, so setMessage works before and after onCreate. Before the view exists the text is only
 * stored and onCreate applies it; afterwards the TextView is updated directly. show keeps the
 * window unfocusable while the dialog appears, sets the immersive system UI flags on the decor
 * view, and only then lets the window take focus. This hides the navigation and status bars while
 * the dialog is up.
 */
package com.quatatec.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatatec.filemanager.R;

public class SimpleProgressDialog extends Dialog {
    private String message;
    /**
     * Null until onCreate has inflated the layout, which is why setMessage checks it before use.
     */
    private TextView messageView;

    /**
     * The message is only stored here, because the layout is not built until onCreate runs.
     */
    public SimpleProgressDialog(Context context, String message) {
        super(context, R.style.SimpleProgressDialogStyle);
        this.message = message;
    }

    /**
     * Stores the message for onCreate and updates the view once it exists.
     */
    public void setMessage(String message){
        this.message = message;
        if(messageView!=null){
            messageView.setText(message);
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simpleprogressdialog);
        messageView= findViewById(R.id.tv_message);
        messageView.setText(message);

        // Centers the window and sets dimming behind it to zero. An outside touch does not close
        // the dialog, but the back key still cancels it.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().getAttributes().dimAmount = 0f;
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }


    /**
     * Shows the dialog unfocusable, applies the immersive flags, then restores focusability.
     */
    @Override
    public void show() {
        // The flags must be in place before super.show, so the window is not focusable at the
        // moment it is first added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        setImmersiveFlags(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Hide navigation bar
     */
    private void setImmersiveFlags(View view) {
        // Applied only from KitKat on, the first API level with the sticky immersive flag. On
        // older levels the system bars are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
            view.setSystemUiVisibility(flags);
        }
    }

}
