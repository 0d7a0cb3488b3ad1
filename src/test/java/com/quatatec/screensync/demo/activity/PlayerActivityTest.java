/*
 * Drives PlayerActivity under Robolectric against a Receiver. setUp asks the receiver, through
 * SocketService, for a stream URL with a remoteControl request and waits for the
 * REMOTE_CONTROL_RESPONSE local broadcast. It then launches the activity with that URL and hands
 * the video TextureView a surface by calling its listener directly. Each test acts on the screen
 * with synthetic touches or clicks and checks the lines the receiver logs or the commands it
 * awaits. touch idles the main looper after every event, so work the activity posts runs before
 * the next step; stroke builds a down, moves, up sequence from it.
 */
package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.quatatec.screensync.ctrl.VideoUtils;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.socket.bean.RemoteBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import receiver.Receiver;

/**
 * Remote control: the hub's remoteControl gives the stand-in receiver's stream URL, PlayerActivity
 * plays it (native stand-in) and sends touches, text, strokes and erasures back over SocketService.
 * A landscape 800x480 screen: video 740x416 (1920x1080 scaled), bars of 32 px above and below.
 */
@RunWith(Host.Runner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayerActivityTest {
    /**
     * A new receiver for each test, stopped in tearDown; its log() and await(command, ms) are how
     * the tests see what the activity sent.
     */
    private Receiver receiver;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The ports are given as 0 and read back through tcpPort() rather than assumed.
        receiver = new Receiver(0, 0, "1234").start();
        Context app = MyApp.getContext();
        SocketService service = Host.connect(receiver.tcpPort());
        // Written by the broadcast callback and polled by await; the activity cannot be built
        // until the URL is known.
        AtomicReference<String> url = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The reply's responseSubCmd extra is a JSON string whose url field becomes
                    // the activity's url extra; a malformed reply fails the test from inside the
                    // callback.
                    url.set(new JSONObject(intent.getStringExtra("responseSubCmd")).getString("url"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("REMOTE_CONTROL_RESPONSE"));
        service.sendData(new RemoteBean("remoteControl"));
        await(() -> url.get() != null);
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("url", url.get())).setup();
        activity = controller.get();
        // Runs what create and resume posted to the main looper, so the views are laid out before
        // their size is read.
        idle();
        // the device's surface for the video
        TextureView video = activity.findViewById(R.id.surface_view);
        // Calls the listener by hand, as it would be called once a texture is ready, with the
        // view's laid-out size; the player needs this before it can render.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void aTouchSendsMouseDownAndUpInTheRemoteScreen() throws Exception {
        View surface = activity.findViewById(R.id.keybord);
        // (370, 240) is the middle of the video: 370 of 740 across, and 240 − 32 = 208 of 416
        // down. Scaled, 370 × 1920 / 740 = 960 and 208 × 1080 / 416 = 540.
        touch(surface, MotionEvent.ACTION_DOWN, 370, 240);
        touch(surface, MotionEvent.ACTION_UP, 370, 240);
        // Only the later up line is awaited; the loop then looks up the down line as well, and
        // get() throws if it is missing.
        await(() -> receiver.log().stream().anyMatch(l -> l.startsWith("mouse left up ")));
        for (String key : new String[]{"down", "up"}) {
            String at = receiver.log().stream().filter(l -> l.startsWith("mouse left " + key + " ")).findFirst().get();
            // The coordinates are the last space-separated token of the log line, as x,y.
            String[] xy = at.substring(at.lastIndexOf(' ') + 1).split(",");
            // The delta of 1 allows for rounding in the scaling.
            assertEquals(960, Integer.parseInt(xy[0]), 1);   // the middle of 1920x1080
            assertEquals(540, Integer.parseInt(xy[1]), 1);
        }
    }

    @Test
    public void theKeyboardButtonOpensTheTextBarAndTheKeyRows() throws Exception {
        activity.findViewById(R.id.iv_keyboard).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_jianpan).getVisibility());
        ((EditText) activity.findViewById(R.id.et_msg)).setText("hello big screen");
        activity.findViewById(R.id.tv_send).performClick();
        await(() -> receiver.log().contains("text hello big screen"));

        GridView top = activity.findViewById(R.id.keyboard_grid_top), bottom = activity.findViewById(R.id.keyboard_grid_bottom);
        assertTrue(top.isShown() && bottom.isShown());
        // The positional clicks pass a null view, so only the grid's item listener sees the
        // position.
        top.performItemClick(null, 2, 2);       // Ctrl
        bottom.performItemClick(null, 0, 0);    // F1
        // The line for the pair is awaited, and the line for the first key on its own must also be
        // present.
        await(() -> receiver.log().contains("text 17+112"));
        assertTrue(receiver.log().contains("text 17"));
    }

    @Test
    public void aStrokeIsSentWithItsPointsAndTheEraserDeletesIt() throws Exception {
        activity.findViewById(R.id.iv_doodle).performClick();
        View track = activity.findViewById(R.id.gesture_track_view);
        assertEquals(View.VISIBLE, track.getVisibility());
        // Traced as above: (185, 136) maps to 185 × 1920 / 740 = 480 and (136 − 32) × 1080 / 416 =
        // 270, and (370, 344) maps to 960 and 312 × 1080 / 416 = 810.
        stroke(track, 185, 136, 370, 344, 555, 136);
        JSONObject para = new JSONObject(receiver.await("comments", 5000)).getJSONObject("para");
        JSONArray points = para.getJSONArray("points");
        // stroke dispatches four events (down, two moves, an up at the last move's place), and
        // three points are expected, so the closing up adds no point.
        assertEquals(3, points.length());
        assertEquals(480, points.getJSONObject(0).getDouble("x"), 0.5);
        assertEquals(270, points.getJSONObject(0).getDouble("y"), 0.5);
        assertEquals(960, points.getJSONObject(1).getDouble("x"), 0.5);
        assertEquals(810, points.getJSONObject(1).getDouble("y"), 0.5);

        activity.findViewById(R.id.iv_eraser).performClick();
        // This eraser stroke ends at (370, 330), 14 px above the drawn stroke's middle point at
        // (370, 344).
        stroke(track, 300, 200, 440, 200, 370, 330);
        JSONArray ids = new JSONObject(receiver.await("deleteStroke", 5000)).getJSONArray("ids");
        assertEquals(1, ids.length());
        // The deleted id must be the one the comments command gave the drawn stroke.
        assertEquals(para.getString("id"), ids.getString(0));
    }

    @Test
    public void theStreamReachesTheVideoListenerUntilBackAndConfirm() throws Exception {
        // receivedBytes is read by reflection while the stream runs, so 21 bytes means at least
        // three frames arrived.
        await(() -> receivedBytes() >= 3 * 7);   // three of the receiver's 7-byte frames
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.tv_exit_screen_sure).performClick();
        assertTrue(activity.isFinishing());
        // Driving the lifecycle to destroy is what sends stopRemoteControl, which is awaited next.
        controller.pause().stop().destroy();
        assertNotNull(receiver.await("stopRemoteControl", 5000));
        // The count must stay the same 300 ms after destroy, so no more stream bytes are read.
        int stopped = receivedBytes();
        Thread.sleep(300);
        assertEquals(stopped, receivedBytes());

        // a screen opened right after a release decodes on one worker alone
        TextureView video = activity.findViewById(R.id.surface_view);
        // Attach, release and attach again in quick order.
        VideoUtils.LocalShow.attachTextureView(video, 1920, 1080, 800, 480);
        VideoUtils.LocalShow.release();
        VideoUtils.LocalShow.attachTextureView(video, 1920, 1080, 800, 480);
        Thread.sleep(100);
        // Only threads whose own class is declared inside LocalShow are counted; a plain Thread
        // running a Runnable would not show up in this count.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && t.getClass().getEnclosingClass() == VideoUtils.LocalShow.class).count());
        // Released so the worker does not run on into the next test.
        VideoUtils.LocalShow.release();
    }

    /**
     * Reads PlayerActivity's private receivedBytes field; a missing field fails the test as an
     * AssertionError.
     */
    private int receivedBytes() {
        try {
            Field received = PlayerActivity.class.getDeclaredField("receivedBytes");
            received.setAccessible(true);
            return received.getInt(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes x, y pairs; at least one pair is needed, and an odd count runs past the end of the
     * array.
     */
    private static void stroke(View view, int... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * Each event is recycled after dispatch, and the looper is idled so the view's posted work
     * runs before the next event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
