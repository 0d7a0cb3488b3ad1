package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.floatwindow.FloatWindow;
import com.quatatec.screensync.demo.floatwindow.FloatWindowInstance;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.Receiver;

/** The screen cast screens against the stand-in receiver and the native stand-in, on 127.0.0.1. */
@RunWith(Host.Runner.class)
@Config(shadows = {CastScreensTest.ShadowProjectionManager.class, CastScreensTest.ShadowProjection.class})
public class CastScreensTest {
    // The address the receiver must see in the 2101 frame and in its "cast … ended" log line.
    private static final String CAST_URL = "rtsp://127.0.0.1:8554/screen";
    private Application app;
    private Receiver receiver;
    private int udpPort;
    // Filled in delivery order by the receiver registered in setUp; the quality test compares it
    // in order.
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    /** The capture grant a device gives: a MediaProjection that draws into a virtual display. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Builds a real MediaProjection through its constructor with a null IMediaProjection;
            // ShadowProjection's empty constructor and stop keep that null from being used.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        /**
         * Empty, so nothing of the real constructor runs against the null binder.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Hands off to DisplayManager, which takes the surface before the flags; the callback
            // and handler are dropped.
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        /**
         * Empty, so ending a cast never reaches the null binder.
         */
        @Implementation
        protected void stop() {
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binding to port 0 and closing at once leaves the operating system's choice of free port
        // for the receiver.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udpPort = free.getLocalPort();
        }
        // The receiver listens for UDP on udpPort; its TCP control port is read later through
        // tcpPort().
        receiver = new Receiver(udpPort, 0, "1357").start();
        Host.wifiOnLoopback();
        // Overlay permission lets the app add the float toolbar that floatTool looks for.
        ShadowSettings.setCanDrawOverlays(true);
        SharedPreUtils.getInstance().putBoolean("SoftCode", false);
        // Static float-window state lives as long as the shared sandbox, so each test starts with
        // none registered.
        ReflectionHelpers.setStaticField(FloatWindowInstance.class, "sInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FloatWindow.class, "windows")).clear();
        // The app-wide LocalBroadcastManager outlives a test; a new one keeps screens that earlier
        // tests left open, and their late watchdog notices, out of this test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The three quality-option actions MainActivity broadcasts locally.
        IntentFilter filter = new IntentFilter("省流");
        filter.addAction("流畅");
        filter.addAction("高清");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void quickCastShowsTheFloatToolbarOnOkAndStopHidesIt() throws Exception {
        // The ip and port extras point the activity at the receiver's UDP port.
        Intent start = new Intent(app, QuickScreenActivity.class)
                .putExtra("intentIp", "127.0.0.1").putExtra("intentPort", "" + udpPort);
        // SocketService is not running on this path: the base's bind (flags 0) connects nothing
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SocketService.class));
        QuickScreenActivity activity = Robolectric.buildActivity(QuickScreenActivity.class, start).setup().get();
        activity.findViewById(R.id.screen_share_preview_toggle).performClick();
        // The toggle asks for capture permission for a result; an empty RESULT_OK intent is enough
        // because ShadowProjectionManager ignores the data.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The app starts the cast service with action nativeStart; the test builds the service and
        // delivers that intent itself.
        Intent nativeStart = Host.nextStarted("nativeStart");
        ServiceController<ScreenRecordSaveFileAndPushService> service =
                Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, nativeStart).create().startCommand(0, 1);
        // The toolbar is added after work on other threads, so the test waits for it before
        // reading the receiver log.
        await(() -> floatTool() != null);
        // The "On" frame carries the URL and the device model as brace fields in that order.
        assertTrue(receiver.log().contains("udp frame 2101 {On}{" + CAST_URL + "}{" + Build.MODEL + "}"));
        await(StreamerLibrary::rtspClientIsConnecting);
        View tool = floatTool();
        assertEquals(View.VISIBLE, tool.getVisibility());
        assertEquals(activity.getString(R.string.screen_share_preview_stop),
                ((TextView) activity.findViewById(R.id.screen_share_preview_toggle)).getText().toString());

        activity.findViewById(R.id.screen_share_preview_toggle).performClick();
        // Stopping hides the toolbar and finishes the activity at once, before the service has
        // handled nativeStop.
        Intent nativeStop = Host.nextStarted("nativeStop");
        assertEquals(View.GONE, tool.getVisibility());
        assertTrue(activity.isFinishing());
        // The same controller takes the stop as start id 2; only after that is the cast no longer
        // running and the receiver logs its end.
        service.withIntent(nativeStop).startCommand(0, 2);
        assertFalse(StreamerLibrary.castIsRunning());
        await(() -> receiver.log().stream().anyMatch(l -> l.startsWith("cast " + CAST_URL + " ended")));
    }

    @Test
    public void qualityOptionBroadcastsItsActionAndMovesTheCheckMark() throws Exception {
        MainActivity main = openMain().get();
        // hd is clicked before saveFlow, so the broadcasts come in that order and only the
        // save-flow check mark remains visible.
        main.findViewById(R.id.hdLayout).performClick();
        main.findViewById(R.id.saveFlowLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("高清", "省流"), broadcasts);
        assertEquals(View.VISIBLE, main.findViewById(R.id.saveFlowCheck).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.smoothCheck).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.hdCheck).getVisibility());
    }

    @Test
    public void leavingMainSendsStopScreenSendAndNativeStop() throws Exception {
        // The full pause, stop, destroy path is what sends stopScreenSend and nativeStop.
        openMain().pause().stop().destroy();
        assertNotNull(receiver.await("stopScreenSend", 5000));
        assertNativeStop();
    }

    @Test
    public void screenOffWhileCastingLetsTheWatchdogStopTheCast() throws Exception {
        // The cast is marked as running while no RTSP client is connecting (next assertion). After
        // screen-off the app clears the flag, sends stopScreenSend and starts nativeStop, but
        // MainActivity stays open.
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
        MainActivity main = openMain().get();
        assertFalse(StreamerLibrary.rtspClientIsConnecting());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> !SharedPreUtils.getInstance().getBoolean("ScreenPushStatus", true));
        assertNotNull(receiver.await("stopScreenSend", 5000));
        assertNativeStop();
        assertFalse(main.isFinishing());
    }

    @Test
    public void onMeizuAPauseThenAScreenOffWhileCastingStartOneCheck() throws Exception {
        // With no assertions, this passes when pausing, screen-off and destroying both screens on
        // the Meizu path throw nothing.
        ShadowBuild.setManufacturer("Meizu");
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
        ActivityController<MainActivity> main = openMain().pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        main.stop().destroy();

        ActivityController<QuickScreenActivity> quick = Robolectric.buildActivity(QuickScreenActivity.class, new Intent(app,
                QuickScreenActivity.class).putExtra("intentIp", "127.0.0.1").putExtra("intentPort", "" + udpPort)).setup();
        // A screencast state of 0 reaches QuickScreenActivity before it is paused and the screen
        // goes off.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.intent.action.screencast").putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        quick.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        quick.stop().destroy();
    }

    /** MainActivity bound to a SocketService that is connected to the receiver. */
    private ActivityController<MainActivity> openMain() throws Exception {
        // Starts a SocketService linked to the receiver's TCP port and binds it, so MainActivity's
        // bind reaches a connected service.
        Host.connect(receiver.tcpPort());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the work the screen posted while opening, such as the hub's delayed
        // registration.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void assertNativeStop() {
        // Skips queued starts until the first one with action nativeStop, which must target the
        // cast service.
        Intent stop = Host.nextStarted("nativeStop");
        assertEquals(ScreenRecordSaveFileAndPushService.class.getName(), stop.getComponent().getClassName());
    }

    private View floatTool() {
        // The toolbar is whichever window-manager view contains tool_iv; null means it has not
        // been added yet.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.tool_iv) != null) {
                return view;
            }
        }
        return null;
    }

}
