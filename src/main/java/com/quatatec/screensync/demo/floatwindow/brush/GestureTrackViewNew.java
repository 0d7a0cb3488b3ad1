/*
 * Drawing overlay that reports strokes to a listener instead of keeping them on screen. Touches
 * fill both a Path and a list of raw points; a highlight release draws the path onto the bitmap,
 * stores it as a PathRecord with its points JSON, passes the mapped points and their hash to
 * onPointsSent, and has a timer wipe the bitmap 600 ms later. In any other mode a release runs
 * commitRecords, which sends the hashes of the records the path crosses to onPathCommitted.
 * setTouchPathListener must be called before the first release.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.data.PathRecord;
import com.quatatec.screensync.demo.utils.MD5;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GestureTrackViewNew extends View {

    private static final int MODE_HIGHLIGHT = 0;

    private Paint paint;

    private Path path;

    private float lastX;

    private float lastY;

    private Bitmap bitmap;

    private Canvas canvas;

    private Point screenSize = new Point();

    private int topBottomEmptyPix = 0;

    /**
     * Strokes sent so far that can still be erased; each keeps its Path for intersection tests and
     * the points string its hash was made from.
     */
    private List<PathRecord> records = new ArrayList<>();

    private List<String> hashes = new ArrayList<>();

    private List<Point> points = new ArrayList<>();

    private List<JSONObject> pointJsonObjects = new ArrayList<>();

    JSONArray pathsJson;
    JSONArray pointsJson;

    private int mode;

    private Timer timer = new Timer(true);

    private ClearTask clearTask;

    private OnTouchPathListener touchPathListener;
    /**
     * Built with no Looper argument, so messages run on the thread that created the view, moving
     * the bitmap reset off the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                resetBitmap();
            }
        }
    };
    /**
     * Read from the "strike_width_scale" setting, default 1000; the stroke width is twice this
     * divided by 1000, so 1000 gives 2.0 and 1500 gives 3.0.
     */
    int strikeWidthScale;

    public GestureTrackViewNew(Context context) {
        this(context, null);
    }

    public GestureTrackViewNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTrackViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(screenSize);
        initPaint();
    }

    float strokeWidth;
    int paintColor;
    private void initPaint() {
        strikeWidthScale = SharedPreUtils.getInstance().getInt("strike_width_scale", 1000);
        strokeWidth = strikeWidthScale * 2f / 1000f;
        paintColor = getStoredPaintColorValue();


        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(paintColor);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();
        bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * The stored value is a hex RGB string such as "e51c24"; OR-ing in 0xff000000 makes it opaque,
     * giving 0xffe51c24. Missing or empty falls back to red, and text that is not hex makes
     * parseInt throw.
     */
    private int getStoredPaintColorValue() {
        String converColorStr = SharedPreUtils.getInstance().getString("PlayerColor");
        if (converColorStr != null && converColorStr.length() > 0) {
            return 0xff000000 | Integer.parseInt(converColorStr, 16);
        }
        return Color.RED;
    }

    /**
     * A new bitmap drops every stroke stamped so far; records are kept, so erasing can still match
     * strokes no longer visible.
     */
    public void resetBitmap() {
        bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        invalidate();

    }

    class ClearTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The width setting is reread on every event but applied only on the down event, so a
        // stroke keeps one width throughout.
        strikeWidthScale = SharedPreUtils.getInstance().getInt("strike_width_scale", 1000);
        strokeWidth = strikeWidthScale * 2f / 1000f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                paint.setStrokeWidth(strokeWidth);

                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                points.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                lastX = x;
                lastY = y;
                points.add(new Point(x, y));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_HIGHLIGHT) {
                    canvas.drawPath(path, paint);
                    // Cancelling the pending task and scheduling a new one restarts the delay, so
                    // the screen clears 600 ms after the last stroke; a TimerTask cannot be
                    // scheduled twice, hence a new instance each time.
                    if (clearTask != null) {
                        clearTask.cancel();
                    }
                    clearTask = new ClearTask();
                    timer.schedule(clearTask, 600);

                    PathRecord record = new PathRecord();
                    record.setPath(path);
                    // The stored points string is the same text sendPoints hashes, so
                    // commitRecords later reproduces the hash the listener received for this
                    // stroke.
                    record.setPoints(getPointsJson());
                    records.add(record);
                    sendPoints();
                } else {
                    commitRecords();
                }
                break;
        }
        return true;
    }

    /**
     * Removes through the iterator so records can be dropped while looping. A record counts as
     * crossed when the Path.op intersection of its path with the current path is non-empty; the
     * hashes go out in one array, empty when nothing was crossed.
     */
    private void commitRecords() {
        for (Iterator<PathRecord> iterator = records.iterator(); iterator.hasNext(); ) {
            PathRecord next = iterator.next();
            Path interPath = new Path(path);
            interPath.op(next.getPath(), Path.Op.INTERSECT);
            if (!interPath.isEmpty()) {
                hashes.add(MD5.encode(next.getPoints()));
                iterator.remove();
            }
        }
        pathsJson = new JSONArray();
        for (String str: hashes) {
            pathsJson.put(str);
        }
        touchPathListener.onPathCommitted(pathsJson);

        hashes.clear();

        path = new Path();
        points.clear();
    }

    private void sendPoints() {
        // Width and color reported here come from PaintSharedPreferences, not from the paint used
        // for drawing; the first two hex digits, the alpha, are cut, so 0xffff0000 is sent as
        // "ff0000".
        int strokeWidth = PaintSharedPreferences.getStrokeWidth(getContext());
        String color = Integer.toHexString(PaintSharedPreferences.getColor(getContext()));
        Log.e("jdoe", "sendPoints: " + getPointsJson());
        // Arguments are evaluated left to right, so pointsJson is read before the hash call and
        // holds the array built by the getPointsJson call in the log line, from the same points.
        touchPathListener.onPointsSent(pointsJson, strokeWidth, color.substring(2), MD5.encode(getPointsJson()));
        path = new Path();
        points.clear();
    }

    /**
     * Maps each raw point into the shared coordinate space: subtract the crop origin when MyApp
     * has a crop rect, subtract topBottomEmptyPix from y, then multiply by MyApp's scales. With no
     * crop, an offset of 100 and both scales 2, the point (500,300) becomes x 1000, y 400.
     */
    private String getPointsJson() {
        RectF cropRect = MyApp.getCropRect();
        double x, y;
        pointsJson = new JSONArray();
        for (Point point : points) {
            if (cropRect == null) {
                x = point.x * MyApp.getWidthScale();
                y = (point.y - topBottomEmptyPix) * MyApp.getHeightScale();
            } else {
                x = (point.x - cropRect.left) * MyApp.getWidthScale();
                y = (point.y - topBottomEmptyPix - cropRect.top) * MyApp.getHeightScale();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x", x);
                jsonObject.put("y", y);
                pointsJson.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pointJsonObjects.add(jsonObject);
        }
        return pointsJson.toString();
    }

    /**
     * Same mapping as getPointsJson, truncated to ints and formatted as "(x,y)(x,y)...".
     */
    private String getPoints() {
        StringBuilder builder = new StringBuilder();
        RectF cropRect = MyApp.getCropRect();
        int x, y;
        for (Point point : points) {
            if (cropRect == null) {
                x = (int) (point.x * MyApp.getWidthScale());
                y = (int) ((point.y - topBottomEmptyPix) * MyApp.getHeightScale());
            } else {
                x = (int) ((point.x - cropRect.left) * MyApp.getWidthScale());
                y = (int) ((point.y - topBottomEmptyPix - cropRect.top) * MyApp.getHeightScale());
            }
            builder.append("(");
            builder.append(x);
            builder.append(",");
            builder.append(y);
            builder.append(")");
        }

        return builder.toString();
    }

    public void setTopButtomEmptyPix(int topButtomEmptyPix) {
        this.topBottomEmptyPix = topButtomEmptyPix;
    }

    /**
     * Switching mode always clears the bitmap; highlight takes the stored player color, and any
     * other mode draws the live path transparent.
     */
    public void setType(int mode) {
        this.mode = mode;
        resetBitmap();
        if (mode == MODE_HIGHLIGHT) {
            paintColor = getStoredPaintColorValue();
            paint.setColor(paintColor);
        } else {
            paint.setColor(Color.TRANSPARENT);
        }
    }

    /**
     * Same conversion as getStoredPaintColorValue, applied to the paint without storing it; null
     * or empty sets red.
     */
    public void setPaintColorHex(String colorHex) {
        if (colorHex != null && colorHex.length() > 0) {
            int colorValue = 0xff000000 | Integer.parseInt(colorHex, 16);
            paint.setColor(colorValue);
        } else if(paint != null) {
            paint.setColor(Color.RED);
        }
    }

    public void setTouchPathListener(OnTouchPathListener touchPathListener) {
        this.touchPathListener = touchPathListener;
    }

    public interface OnTouchPathListener {
        void onPointsSent(JSONArray pointJsonArray, int strokeWidth, String color, String pointsHash);
        void onPathCommitted(JSONArray pathJsonArray);
    }
}
