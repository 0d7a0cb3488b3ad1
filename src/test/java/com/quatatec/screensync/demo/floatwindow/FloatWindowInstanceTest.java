/*
 * Robolectric tests of the floating drawing tool, run against the windows FloatWindowInstance.show
 * adds. Dragging the tool icon moves its window, and tapping the icon opens a drawing panel for
 * the current orientation. Strokes on the track view stay drawn until the eraser clears them, and
 * the pen popup stores the stroke width and colour in SharedPreferences. Every test reaches the
 * windows through the shadow window manager by looking for a child id, and runs the main looper
 * with idle after each click so that posted work has finished before it checks anything.
 */
package com.quatatec.screensync.demo.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.floatwindow.brush.GestureTrackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Native graphics mode makes View.draw into a Bitmap produce real pixels, which the pixel helper
 * and the stroke assertions depend on.
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatWindowInstanceTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // the singleton and the window registry outlive a test in the shared sandbox
        Field instance = FloatWindowInstance.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field windows = FloatWindow.class.getDeclaredField("windows");
        windows.setAccessible(true);
        ((Map<?, ?>) windows.get(null)).clear();
        // Settings.canDrawOverlays reports true from here on, before show() runs.
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        FloatWindowInstance.show(app);
        idle();
    }

    @Test
    public void toolDragsAndTapOpensThePanelOfTheOrientation() {
        View tool = window(R.id.tool_iv);
        View layout = (View) tool.getParent();
        // The drag is DOWN at x 10, then MOVE to 60 and 110, then UP at 110, so the finger moves
        // 100 px to the right and 0 px vertically.
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 60, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 110, 10);
        touch(layout, MotionEvent.ACTION_UP, 110, 10);
        // The test expects the window to start at 80% of the display width and end 100 px further
        // right. For example, a 480 px display gives 384 + 100 = 484.
        int x = (int) (app.getResources().getDisplayMetrics().widthPixels * 0.8f);
        assertEquals(x + 100, ((WindowManager.LayoutParams) layout.getLayoutParams()).x);

        tool.performClick();
        idle();
        assertEquals(View.GONE, layout.getVisibility());
        View portrait = window(R.id.track);
        assertEquals(View.VISIBLE, portrait.getRootView().getVisibility());

        portrait.getRootView().findViewById(R.id.close_iv).performClick();
        // The close button hides the portrait panel before the switch, so the next tap must not
        // show that panel again.
        RuntimeEnvironment.setQualifiers("+land");
        tool.performClick();
        idle();
        assertEquals(View.GONE, portrait.getRootView().getVisibility());
        // After the switch, the tap adds a second window that holds R.id.track, which is the
        // landscape panel, while the portrait one stays GONE.
        assertEquals(2, windows().stream().filter(v -> v.findViewById(R.id.track) != null).count());

        FloatWindowInstance.hide();
        for (View v : windows()) {
            assertEquals(View.GONE, v.getVisibility());
        }
    }

    @Test
    public void strokeIsKeptAndEraserRemovesIt() {
        window(R.id.tool_iv).performClick();
        idle();
        View track = window(R.id.track);
        // The points trace the outline of a square from (100,100) to (300,300), so (200,100) lies
        // on its top edge.
        stroke(track, 100, 100, 300, 100, 300, 300, 100, 300);
        assertEquals(Color.RED, pixel(track, 200, 100));

        track.getRootView().findViewById(R.id.eraser_iv).performClick();
        // The eraser square lies entirely inside the first one and never passes (200,100). Even
        // so, the test expects that pixel to be transparent afterwards.
        stroke(track, 150, 150, 250, 150, 250, 250, 150, 250);
        assertEquals(0, Color.alpha(pixel(track, 200, 100)));
    }

    @Test
    public void aStrokeNearTheRightEdgeIsKeptInLandscape() {
        RuntimeEnvironment.setQualifiers("+land");
        GestureTrackView track = new GestureTrackView(app);
        // The view is laid out without a window at 470 by 320, which fits inside the 480 by 480
        // bitmap that pixel draws into.
        track.layout(0, 0, 470, 320);
        stroke(track, 400, 100, 440, 100, 460, 100);
        stroke(track, 50, 50, 60, 60);   // a next stroke: the first is drawn from the kept bitmap alone
        assertEquals(Color.RED, pixel(track, 410, 100));
    }

    @Test
    public void penPopupStoresWidthAndColour() {
        window(R.id.tool_iv).performClick();
        idle();
        View pen = window(R.id.track).getRootView().findViewById(R.id.pen_iv);
        pen.performClick();
        idle();
        SeekBar seekBar = window(R.id.sb_stroke_width).findViewById(R.id.sb_stroke_width);
        // The test expects progress 3 to be stored as stroke_width 6. Ending the touch is what
        // closes the popup.
        seekBar.setProgress(3);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertNull(find(R.id.sb_stroke_width));

        pen.performClick();
        idle();
        RecyclerView colours = window(R.id.rv_color_list).findViewById(R.id.rv_color_list);
        // The colour at list position 3 is expected to be stored as 0xff673bb7, and choosing it
        // closes the popup.
        colours.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        SharedPreferences config = app.getSharedPreferences("paint_config", Context.MODE_PRIVATE);
        assertEquals(6, config.getInt("stroke_width", 0));
        assertEquals(0xff673bb7, config.getInt("color", 0));
        assertNull(find(R.id.rv_color_list));
    }

    private java.util.List<View> windows() {
        // Lists every view added through the window manager, whether it is visible or hidden.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Returns the view with this id from the first window that contains it, or null when no window
     * has it.
     */
    private View find(int id) {
        for (View v : windows()) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    private View window(int id) {
        View v = find(id);
        assertNotNull(v);
        return v;
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as work posted by clicks and popups.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time, and the meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The arguments are x,y pairs. The first pair gives DOWN, each later pair gives MOVE, and the
     * last pair is repeated as UP. For example, four pairs produce one DOWN, three MOVEs and one
     * UP.
     */
    private static void stroke(View v, float... xy) {
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static int pixel(View track, int x, int y) {
        // Coordinates of 480 or more make getPixel throw, because the bitmap is fixed at 480 by
        // 480.
        Bitmap b = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(b));
        return b.getPixel(x, y);
    }
}
