/*
 * Reads and writes the brush width and color in the private "paint_config" preferences file, with
 * red and 6 as defaults. A null context makes the writers do nothing and the readers return those
 * defaults.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

class PaintSharedPreferences {

    static void saveColor(Context context, int color) {
        if (context == null)
            return;

        SharedPreferences sp = context.getSharedPreferences("paint_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("color", color);
        // commit writes synchronously on the calling thread rather than in the background.
        editor.commit();
    }

    static void saveStrokeWidth(Context context, int strokeWidth) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("paint_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("stroke_width", strokeWidth);
        editor.commit();
    }

    static int getColor(Context context) {
        if (context == null)
            return Color.RED;

        SharedPreferences sp = context.getSharedPreferences("paint_config", Context.MODE_PRIVATE);
        return sp.getInt("color", Color.RED);
    }

    static int getStrokeWidth(Context context) {
        if (context == null) {
            return 6;
        }

        SharedPreferences sp = context.getSharedPreferences("paint_config", Context.MODE_PRIVATE);
        // The default of 6 matches the smallest width the brush seek bar allows.
        return sp.getInt("stroke_width", 6);
    }
}
