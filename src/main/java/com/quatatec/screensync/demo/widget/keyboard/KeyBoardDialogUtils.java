/*
 * Wraps a full-width dialog pinned to the bottom of the screen that holds the dialog_keyboard
 * layout and a KhKeyboardView built on it. The constructor inflates the layout, makes this object
 * the listener for the cancel and confirm images, sets up the window and then creates the keyboard
 * view. show() opens the dialog and calls showKeyboard(0). Either button hides the keyboard and
 * dismisses the dialog. Any exception in the constructor is printed and the remaining steps are
 * skipped, so setListener and show depend on construction having got through.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quatatec.screensync.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 键盘dialog包装
 */
public class KeyBoardDialogUtils implements android.view.View.OnClickListener {

    protected View contentView;
    protected keyboardDialog dialog;
    private List<String> keyList;
    protected Activity activity;

    private KhKeyboardView keyboardView;

    /**
     * 构造
     *
     * @param activity
     */
    public KeyBoardDialogUtils(Activity activity) {

        try {

            this.activity = activity;

            if (keyList == null) {
                keyList = new ArrayList<>();
            }
            if (dialog == null) {
                contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_keyboard, null);
                dialog = new keyboardDialog(activity, R.style.Dialog);
                // Both images send their clicks to onClick below.
                contentView.findViewById(R.id.image_cancel).setOnClickListener(this);
                contentView.findViewById(R.id.image_confirm).setOnClickListener(this);
            }

            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(false);
            // The bottom gravity with FILL_HORIZONTAL and a MATCH_PARENT width place the dialog
            // along the bottom edge at full screen width. SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the
            // system soft keyboard closed while the dialog has focus.
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.Dialog);
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // This runs last because KhKeyboardView is built on contentView, which must already be
            // inflated.
            initKeyboardView();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * keyboradview 初始化
     */
    private void initKeyboardView() {

        try {
            // The null guard creates the keyboard view only once per instance.
            if (keyboardView == null) {

                keyboardView = new KhKeyboardView(activity, contentView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * dismiss
     */
    public void dismiss() {

        // This only acts while the dialog is on screen, so it can be called whether or not the
        // dialog is open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * show
     */
    public void show() {

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when dialog.show() threw, because it is outside the try block.
        keyboardView.showKeyboard(0);
    }

    @Override
    public void onClick(View viewObj) {

        try {
            int id = viewObj.getId();
            // Cancel and confirm take the same steps: hide the keyboard, then dismiss.
            if (id == R.id.image_cancel) {

                keyboardView.hideKeyboard();
                dismiss();

            } else if (id == R.id.image_confirm) {

                keyboardView.hideKeyboard();
                dismiss();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setListener(KhKeyboardView.OnKeyBoardListener listener) {
        // Forwards to the KhKeyboardView, which exists only if initKeyboardView succeeded.
        keyboardView.setListener(listener);
    }
}
