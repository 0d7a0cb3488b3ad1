/*
 * Wraps a framework KeyboardView found in the given content view, and two XML layouts: plain at
 * index 0 and shifted at index 1. Each key goes to the listener given to setListener, except the
 * shift key, which swaps layouts by checking which one is shown. showKeyboard also makes the view
 * visible, and hideKeyboard takes it out of the layout. The listener is called without a null
 * check, so setListener must come before the first non-shift key.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import com.quatatec.screensync.demo.R;

/**
 * Soft keyboard inside dialog_keyboard. Each key reports its Windows virtual-key code; the
 * shifted layout reports code * 10 + 1 (above 400), which the listener sends as "16+code". The
 * shift key only switches between the two layouts.
 */
public class KhKeyboardView {

    public interface OnKeyBoardListener {
        void onKey(int key);
    }

    private KeyboardView keyboardView;

    private android.inputmethodservice.Keyboard[] keyboards;

    private OnKeyBoardListener listener;

    public KhKeyboardView(Activity activity, View content) {
        keyboardView = content.findViewById(R.id.kh_keyboard_view);
        keyboards = new android.inputmethodservice.Keyboard[]{
                new android.inputmethodservice.Keyboard(activity, R.xml.kh_keyboard),
                new android.inputmethodservice.Keyboard(activity, R.xml.kh_keyboard_shift)};
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                if (primaryCode == android.inputmethodservice.Keyboard.KEYCODE_SHIFT) {
                    // Compares by identity with keyboards[0]. Any other keyboard, including none
                    // set yet, switches to the plain layout.
                    showKeyboard(keyboardView.getKeyboard() == keyboards[0] ? 1 : 0);
                } else {
                    // The code is passed on unchanged; the shifted layout's own codes carry the
                    // shift.
                    listener.onKey(primaryCode);
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }

    /**
     * 0 shows the plain layout, 1 the shifted one.
     */
    public void showKeyboard(int index) {
        // An index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        keyboardView.setKeyboard(keyboards[index]);
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        // GONE, unlike INVISIBLE, also frees the space the keyboard took.
        keyboardView.setVisibility(View.GONE);
    }

    public void setListener(OnKeyBoardListener listener) {
        this.listener = listener;
    }
}
