/*
 * Drawing overlay with highlight and erase modes that keeps strokes both as pixels on an offscreen
 * bitmap and as a list of paths with their width and color. Touches build a smoothed Path; a
 * highlight release saves the path and stamps it onto the bitmap, while in erase mode each down,
 * move and release runs commitPaths, which clears every saved path the eraser crosses and repaints
 * the rest. onDraw shows the bitmap plus the path in progress. Mode starts at zero, so the view
 * begins in highlight mode.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class GestureTrackView extends View {

    private static final int MODE_HIGHLIGHT = 0;

    private static final int MODE_ERASE = 1;

    // Touch events are ignored in this mode.
    private static final int MODE_NONE = 2;

    private Paint paint;

    private Path path;

    private float lastX;

    private  float lastY;

    private Bitmap bitmap;

    private Canvas canvas;

    private Point screenSize = new Point();

    /**
     * Strokes finished in highlight mode, in drawing order; commitPaths uses them both to find
     * what the eraser crosses and to repaint what remains.
     */
    private List<PathWithPaintColor> savedPaths;

    private PathWithPaintColor currentPathColor;
    /**
     * Scratch list filled and emptied within one commitPaths call, so saved paths are not removed
     * while the loop over them runs.
     */
    private List<PathWithPaintColor> pendingPaths;

    private int mode;

    public GestureTrackView(Context context) {
        this(context, null);
    }

    public GestureTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(screenSize);
        initState();
    }

    /**
     * Rebuilds every piece of drawing state, so calling it again drops all saved strokes and
     * starts from a blank bitmap; the mode is left as it was.
     */
    private void initState() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
        paint.setColor(PaintSharedPreferences.getColor(getContext()));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();
        savedPaths = new ArrayList<>();
        pendingPaths = new ArrayList<>();
        // Square on the longer side, so it covers the screen in either orientation.
        int side = Math.max(screenSize.x, screenSize.y);
        bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
    }

    public void refreshPaint() {
        paint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
        paint.setColor(PaintSharedPreferences.getColor(getContext()));
    }

    public void reset() {
        initState();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == MODE_NONE) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((mode == MODE_HIGHLIGHT) | (mode == MODE_NONE)) {
                    // A new Path per stroke matters: the one just finished may be held by a saved
                    // PathWithPaintColor, and reusing it would change that saved stroke.
                    path = new Path();
                    path.moveTo(x, y);

                    lastX = x;
                    lastY = y;
                } else {
                    path = new Path();
                    path.moveTo(x, y);

                    lastX = x;
                    lastY = y;

                    commitPaths();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if ((mode == MODE_HIGHLIGHT) | (mode == MODE_NONE)) {
                    // Quadratic smoothing: the last sample is the control point and the curve ends
                    // at the midpoint, so from (100,100) to a new sample (120,110) the segment
                    // ends at (110,105).
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                    lastX = x;
                    lastY = y;
                    invalidate();
                } else {
                    // Draw total path.
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                    lastX = x;
                    lastY = y;
                    invalidate();

                    // Erase the saved paths crossed so far.
                    commitPaths();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_HIGHLIGHT) {
                    // Width and color are copied now, so later setting changes do not alter how
                    // this stroke is repainted after an erase.
                    currentPathColor = new PathWithPaintColor(paint.getStrokeWidth(), paint.getColor(), path);
                    savedPaths.add(currentPathColor);
                    canvas.drawPath(path, paint);
                } else {
                    commitPaths();
                }
                break;
        }
        return true;
    }

    /**
     * Highlight restores the stored width and color and drops the clearing mode; erase only makes
     * the live path transparent; any other value just stores the mode, and 2 makes onTouchEvent
     * ignore touches.
     */
    public void setType(int mode) {
        this.mode = mode;
        if(mode == MODE_HIGHLIGHT) {
            paint.setColor(PaintSharedPreferences.getColor(getContext()));
            paint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
            paint.setXfermode(null);
        } else if(mode == MODE_ERASE) {
            paint.setColor(Color.TRANSPARENT);
        }
    }

    /**
     * Repaints each remaining stroke in its own width and color, restoring pixels a clearing
     * stroke removed where strokes overlapped; the paint keeps the last stroke's settings
     * afterwards.
     */
    private void redrawSavedPaths() {
        for (PathWithPaintColor pathWithPaintColor: savedPaths) {
            paint.setStrokeWidth(pathWithPaintColor.getStrokeWidth());
            paint.setColor(pathWithPaintColor.getColor());
            canvas.drawPath(pathWithPaintColor.getPath(), paint);
        }
    }

    /**
     * Two passes: collect each saved path whose Path.op intersection with the eraser path is
     * non-empty, then draw each one again in CLEAR mode one pixel wider than it was stored, wiping
     * it from the bitmap, and drop it from the list.
     */
    private void commitPaths() {
        paint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()) + 1);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Find the need-to-delete highlight line.
        for (PathWithPaintColor pathWithPaintColor: savedPaths) {
            Path highlightPath = new Path(path);
            highlightPath.op(pathWithPaintColor.getPath(), Path.Op.INTERSECT);
            if (!highlightPath.isEmpty()) {
                pendingPaths.add(pathWithPaintColor);
            }
        }

        // Delete the need-to-delete highlight line and draw the delete area on the bitmap.
        for (PathWithPaintColor pathWithPaintColor: pendingPaths) {
            paint.setStrokeWidth(pathWithPaintColor.getStrokeWidth() + 1);
            canvas.drawPath(pathWithPaintColor.getPath(), paint);
            savedPaths.remove(pathWithPaintColor);
        }

        // Reset the state.
        pendingPaths.clear();
        // CLEAR must be dropped before repainting, or the remaining strokes would be wiped too;
        // the final transparent color keeps the live eraser path invisible in onDraw.
        paint.setXfermode(null);
        redrawSavedPaths();
        paint.setColor(Color.TRANSPARENT);
    }
}
