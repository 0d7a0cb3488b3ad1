/*
 * Holds one finished stroke for GestureTrackView: its Path, kept by reference, plus the width and
 * color it was drawn with, used to repaint or erase it.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.graphics.Path;

public class PathWithPaintColor {

    private float strokeWidth;
    private int color;
    private Path path;

    public PathWithPaintColor(float strokeWidth, int color, Path path) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.path = path;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public Path getPath() {
        return path;
    }
}
