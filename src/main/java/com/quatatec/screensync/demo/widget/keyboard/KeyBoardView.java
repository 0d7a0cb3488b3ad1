/*
 * Combines a top row of modifier keys, a bottom grid of function keys and a dialog keyboard, and
 * reports taps as strings through OnKeyBoardListener. A bottom tap sends the code for that cell as
 * a decimal string. A top tap at positions 1 to 4 toggles that modifier and sends the codes of all
 * held modifiers joined by "+". Position 0 clears everything and sends "". Position 5 switches
 * between the bottom grid and the dialog. The context must be an Activity, because the constructor
 * casts it.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.quatatec.screensync.demo.R;

import java.util.ArrayList;
import java.util.List;

public class KeyBoardView extends RelativeLayout {


    public interface OnKeyBoardListener {
        void onKey(String key);
    }
    private KeyboardViewTop topView;
    private KeyboardViewBottom bottomView;
    private KeyBoardDialogUtils dialogUtils;
    /**
     * Holds the selected modifier codes as decimal strings in the order they were pressed, kept in
     * step with the highlighted positions in the top row.
     */
    private List<String> selectedKeys = new ArrayList<>();

    public KeyBoardView(Context context) {
        this(context, null);
    }

    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = inflate(context, R.layout.keyboard_view, null);
        topView = rootView.findViewById(R.id.keyboard_view_top);
        bottomView = rootView.findViewById(R.id.keyboard_view_bottom);
        addView(rootView);
        // The cast throws if this view is inflated with a context that is not an Activity.
        dialogUtils = new KeyBoardDialogUtils((Activity) context);
        // However the dialog keyboard closes, the key grid comes back, unless the panel was hidden.
        dialogUtils.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (topView.getVisibility() == VISIBLE) {
                    bottomView.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Uses INVISIBLE so both rows play their exit animations. The top row's highlights are cleared
     * here too.
     */
    private void hideAll() {
        dialogUtils.dismiss();
        topView.clearSelection();
        topView.setVisibility(INVISIBLE);
        if (bottomView.getVisibility() == VISIBLE) {
            bottomView.setVisibility(INVISIBLE);
        }
    }

    public void hide() {
        // GONE plays no animation in the row classes, because their setVisibility only animates
        // for VISIBLE and INVISIBLE.
        topView.setVisibility(GONE);
        bottomView.setVisibility(GONE);
    }

    public void show() {
        topView.setVisibility(VISIBLE);
        bottomView.setVisibility(VISIBLE);
    }

    public void setBottomListener(final OnKeyBoardListener listener) {
        bottomView.setListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The position indexes keyCodes directly, because the bottom grid was built from
                // the same index order. Position 0 sends "112" (0x70), and blank spacer cells send
                // "0".
                listener.onKey(String.valueOf(KeyConstants.keyCodes[position]));
            }

        });
    }

    public void setSafeListener(KhKeyboardView.OnKeyBoardListener listener) {
        dialogUtils.setListener(listener);
    }

    public void setTopListener(final OnKeyBoardListener listener) {
        topView.setListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                if (position == 0) {
                    hideAll();
                    selectedKeys.clear();
                    listener.onKey("");
                } else if (position == 5) {
                    // Position 5 switches the bottom grid and the dialog: hiding one shows the
                    // other. Closing the dialog any other way brings the grid back through the
                    // dismiss listener.
                    if (!dialogUtils.dialog.isShowing()) {
                        bottomView.setVisibility(GONE);
                        dialogUtils.show();
                    } else {
                        dialogUtils.dismiss();
                        bottomView.setVisibility(VISIBLE);
                    }

                } else {
                    String keyValue = String.valueOf(KeyConstants.modifierCodes[position]);
                    // toggle returns 1 when the position was already selected and has now been
                    // removed, and 2 when it has just been added. The key list is updated to
                    // match.
                    if (topView.toggle(position) == 1) {
                        selectedKeys.remove(keyValue);
                    } else {
                        selectedKeys.add(keyValue);
                    }
                    // Joins the held codes in press order. For example, Shift then Ctrl gives
                    // "16+17".
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selectedKeys.size(); i++) {
                        if (i > 0)
                            sb.append("+").append(selectedKeys.get(i));
                        else
                            sb.append(selectedKeys.get(i));
                    }
                    // The whole combination is sent on every toggle. Deselecting the last modifier
                    // sends "".
                    listener.onKey(sb.toString());
                }
            }
        });
    }
}
