/*
 * Robolectric tests of KeyBoardView. Its top grid toggles modifier keys and reports the held ones
 * joined by "+", and its bottom grid reports a key code. One top item opens a dialog whose
 * keyboard reports tapped key codes through the safe listener and hides the bottom grid while it
 * is open. The listeners are set directly on a view built in a plain Activity, and the grids and
 * keyboard are driven with item clicks and synthetic touches.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(Host.Runner.class)
public class KeyBoardViewTest {

    /**
     * Records each string the top listener reports, and the bottom listener's strings prefixed
     * with "bottom".
     */
    private final List<String> keys = new ArrayList<>();

    @Test
    public void topRowJoinsModifiersAndBottomKeyReportsItsCode() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        KeyBoardView view = new KeyBoardView(activity);
        view.setTopListener(keys::add);
        view.setBottomListener(key -> keys.add("bottom " + key));
        GridView top = view.findViewById(R.id.keyboard_grid_top);
        GridView bottom = view.findViewById(R.id.keyboard_grid_bottom);

        // Trace: Shift reports "16", Ctrl adds to it to give "16+17", and a second Shift drops it,
        // leaving "17". F1 goes to the bottom listener as "bottom 112", and item 0 clears the held
        // keys, so the top listener gets "".
        top.performItemClick(null, 1, 1);    // Shift
        top.performItemClick(null, 2, 2);    // Ctrl
        top.performItemClick(null, 1, 1);    // Shift off
        bottom.performItemClick(null, 0, 0); // F1
        top.performItemClick(null, 0, 0);    // reset
        assertEquals(Arrays.asList("16", "16+17", "17", "bottom 112", ""), keys);
    }

    @Test
    public void dialogKeyboardReportsTappedKeyCodes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        KeyBoardView view = new KeyBoardView(activity);
        List<Integer> codes = new ArrayList<>();
        view.setSafeListener(codes::add);
        view.setTopListener(keys::add);
        ((GridView) view.findViewById(R.id.keyboard_grid_top)).performItemClick(null, 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, view.findViewById(R.id.keyboard_view_bottom).getVisibility());
        // The dialog's keyboard is laid out only after the main looper runs, so this must happen
        // before keys are tapped.
        shadowOf(Looper.getMainLooper()).idle();

        KeyboardView keyboard = dialog.findViewById(R.id.kh_keyboard_view);
        tap(keyboard, 'A');
        tap(keyboard, android.inputmethodservice.Keyboard.KEYCODE_SHIFT);
        tap(keyboard, 'A' * 10 + 1);
        // The shift key reports no code to the safe listener, so only 65 and 651 are recorded.
        assertEquals(Arrays.asList(65, 651), codes);

        // the dialog's own cancel closes it and brings the key grid back
        dialog.findViewById(R.id.image_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        assertEquals(View.VISIBLE, view.findViewById(R.id.keyboard_view_bottom).getVisibility());
    }

    /**
     * Touches the centre of the first key whose primary code matches. Its position is the padding
     * plus the key's offset plus half its size. UP follows DOWN 50 ms later, and an AssertionError
     * is thrown when the keyboard has no such key.
     */
    private static void tap(KeyboardView keyboard, int code) {
        for (Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }
}
