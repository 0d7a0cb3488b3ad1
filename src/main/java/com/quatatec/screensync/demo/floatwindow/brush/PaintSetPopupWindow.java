/*
 * Builds two popups near an anchor view: a brush panel that saves a stroke width and a color to
 * PaintSharedPreferences, and a color panel that stores and broadcasts a player color. Both fill a
 * grid of the same fifteen colors through ColorSelectAdapter and close once a choice is made. The
 * brush panel's dismiss listener calls refreshPaint on the given GestureTrackView so it draws with
 * the new settings; the color panel stores the value under "PlayerColor" and sends it in a
 * "PPTColor" local broadcast.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

public class PaintSetPopupWindow {

    private Context context;

    /**
     * Holds whichever popup was shown last; dismissPopup acts on that one, so it needs a show call
     * first.
     */
    PopupWindow popupWindow;

    private GestureTrackView trackView;

    /**
     * Width chosen in the brush popup, saved only when the user lifts off the seek bar.
     */
    private int strokeWidth;

    /**
     * Every entry has alpha 0xff, so dropping the first two hex digits in showColorPopup leaves a
     * six-digit RGB string.
     */
    private int[] colors = new int[] {
            0xffe51c24,
            0xffea1e63,
            0xff9c28b1,
            0xff673bb7,
            0xff5677fc,
            0xff00bcd5,
            0xff009788,
            0xff259b23,
            0xff8bc24a,

            0xffffeb3c,
            0xfffe5722,
            0xff795547,
            0xff607d8b,
            0xff212121,

            0xfff5f5f5
    };

    public PaintSetPopupWindow(Context context, GestureTrackView trackView) {
        this.context = context;
        this.trackView = trackView;
        strokeWidth = PaintSharedPreferences.getStrokeWidth(context);
    }

    public void showBrushPopup(View v) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_brush_popup_window_layout, null);
        popupWindow =
                new PopupWindow(view, dpToPx(176), dpToPx(113), true);

        popupWindow.showAsDropDown(v, -dpToPx(70), -dpToPx(7));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    trackView.refreshPaint();
                }
            });
        SeekBar seekBar = view.findViewById(R.id.sb_stroke_width);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("PaintSetPopupWindow", "onProgressChanged: " + "progress=" + progress + ", fromUser=" + fromUser);
                // Widths below 6 are pushed back to 6 and not recorded; setting the progress calls
                // this listener again with 6, which is then stored.
                if (progress < 6) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        seekBar.setProgress(6, true);
                    else
                        seekBar.setProgress(6);

                    return;
                }

                strokeWidth = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i("PaintSetPopupWindow", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("PaintSetPopupWindow", "onStopTrackingTouch");
                PaintSharedPreferences.saveStrokeWidth(context, strokeWidth);
                dismissPopup();
            }
        });

        // Set after the listener is attached, so a stored width that differs from the bar's
        // current value passes the same minimum check.
        seekBar.setProgress(strokeWidth);

        RecyclerView recyclerView = view.findViewById(R.id.rv_color_list);
        // Five columns, so the fifteen colors form three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        recyclerView.setAdapter(new ColorSelectAdapter(context, colors, new ColorSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int idx) {
                Log.i("PaintSetPopupWindow", "onItemClick: select color=" + colors[idx] + ", position=" + idx);
                PaintSharedPreferences.saveColor(context, colors[idx]);
                dismissPopup();
            }
        }));
    }

    public void showColorPopup(View v) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_color_popup_window_layout, null);
        popupWindow =
                new PopupWindow(view, dpToPx(94), dpToPx(176), true);
        // Not focusable and closes on outside touches, unlike the brush popup, which is created
        // focusable.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.showAsDropDown(v, -dpToPx(119), -dpToPx(105));

        RecyclerView recyclerView = view.findViewById(R.id.rv_color_list);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(new ColorSelectAdapter(context, colors, new ColorSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int idx) {
                Log.i("PaintSetPopupWindow", "onItemClick: select color=" + colors[idx] + ", position=" + idx);
                Bundle bundle = new Bundle();
                // For example 0xffe51c24 becomes "ffe51c24" and is sent and stored as "e51c24",
                // the form GestureTrackViewNew parses back.
                String color = Integer.toHexString(colors[idx]);
                bundle.putString("color", color.substring(2));
                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "PPTColor", bundle);
                SharedPreUtils.getInstance().putString("PlayerColor", color.substring(2));

                dismissPopup();
            }
        }));
    }

    private void dismissPopup() {
        if(popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 113 dp is 296.625 and becomes 297.
     */
    private int dpToPx(float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
