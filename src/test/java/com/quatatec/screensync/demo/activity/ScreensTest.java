/*
 * Tests SettingActivity's soft encoder switch, DrawingBoardActivity's whiteboard toggle,
 * RecordActivity's start and stop flow, and DeviceDialog pairing with a PIN, all under
 * Robolectric. setUp binds an idle SocketService for every test. Tests that send commands call
 * connect, which starts a Receiver and a SocketService linked to it, and then check the receiver's
 * log. State that must survive reopening a screen goes through SharedPreUtils, so each test first
 * sets the key it relies on, then reopens the screen to see the value read back.
 */
package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.widget.DeviceDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.Receiver;

/** Settings, whiteboard, record and the PIN dialog; the senders run against the stand-in receiver. */
@RunWith(Host.Runner.class)
public class ScreensTest {
    /**
     * Set only by connect or the PIN test; null otherwise, which tearDown checks.
     */
    private Receiver receiver;
    private SocketService service;

    /** Every screen binds SocketService: an idle one until connect() starts one. */
    @Before
    public void setUp() {
        // Gives every screen a service to bind to, even in tests with no receiver.
        Host.bind(Robolectric.buildService(SocketService.class).create().get());
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The connected service is destroyed directly, as no controller owns it.
            service.onDestroy();
        }
        if (receiver != null) {
            receiver.stop();
        }
    }

    @Test
    public void softEncodeSwitchSticksAcrossReopening() {
        // Starts from off, so the click is expected to turn it on.
        SharedPreUtils.getInstance().putBoolean("SoftCode", false);
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = first.get();
        assertTrue(((TextView) setting.findViewById(R.id.tv_1_update_version)).getText().toString().startsWith("示例投屏工具 V"));
        setting.findViewById(R.id.ll_activity_setting_softCode).performClick();
        assertTrue(((SwitchCompat) setting.findViewById(R.id.sc_activity_switch)).isChecked());
        // The first screen is destroyed before reopening, so the reopened one can only get its
        // state from the stored preference.
        first.pause().stop().destroy();

        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.sc_activity_switch)).isChecked());
        assertTrue(SharedPreUtils.getInstance().getBoolean("SoftCode", false));
    }

    @Test
    public void whiteboardToggleSendsOnThenOffAndKeepsItsState() throws Exception {
        // Starts from off, so the first click is expected to send On.
        SharedPreUtils.getInstance().putBoolean("DrawingBoard", false);
        connect();
        ActivityController<DrawingBoardActivity> first = open(DrawingBoardActivity.class);
        TextView label = first.get().findViewById(R.id.tv_text);
        assertEquals("打开白板", label.getText().toString());
        first.get().findViewById(R.id.toggle_view).performClick();
        await(() -> receiver.log().contains("whiteboard {On}{}"));
        assertEquals("关闭白板", label.getText().toString());
        first.pause().stop().destroy();

        // The reopened label must come from the stored state; its click then sends Off.
        DrawingBoardActivity reopened = open(DrawingBoardActivity.class).get();
        label = reopened.findViewById(R.id.tv_text);
        assertEquals("关闭白板", label.getText().toString());
        reopened.findViewById(R.id.toggle_view).performClick();
        await(() -> receiver.log().contains("whiteboard {Off}{}"));
        assertEquals("打开白板", label.getText().toString());
    }

    @Test
    public void recordStartsThenStopDialogEndsAndResetsTheTimer() throws Exception {
        SharedPreUtils.getInstance().putBoolean("Record", false);
        connect();
        RecordActivity record = open(RecordActivity.class).get();
        record.findViewById(R.id.tv_activity_record_text).performClick();
        await(() -> receiver.log().contains("record start"));
        assertTrue(SharedPreUtils.getInstance().getBoolean("Record", false));

        // reopened 90 s after the start: the timer goes on from the stored start time
        SharedPreUtils.getInstance().putString("recordtime", "" + (System.currentTimeMillis() - 90000));
        RecordActivity reopened = open(RecordActivity.class).get();
        Chronometer timer = reopened.findViewById(R.id.chronometer_activity_record);
        long elapsed = SystemClock.elapsedRealtime() - timer.getBase();
        assertTrue(elapsed >= 90000 && elapsed < 95000);
        // The format puts a fixed 00: in front of the chronometer's time text.
        assertEquals("00:%s", timer.getFormat());
        TextView toggle = reopened.findViewById(R.id.tv_activity_record_text);
        assertEquals("结束录屏", toggle.getText().toString());

        toggle.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the stop dialog sends record end and closes it.
        dialog.findViewById(R.id.tv_toast_join).performClick();
        await(() -> receiver.log().contains("record end"));
        assertFalse(dialog.isShowing());
        assertFalse(SharedPreUtils.getInstance().getBoolean("Record", true));
        // The timer base is reset to now on stop, so under a second has elapsed.
        assertTrue(SystemClock.elapsedRealtime() - timer.getBase() < 1000);
        assertEquals("开始录屏", toggle.getText().toString());
    }

    @Test
    public void deviceDialogWithTheReceiversPinPairs() throws Exception {
        // The first port is given as 7689 rather than 0, the second is read back, and the PIN is
        // 1357.
        receiver = new Receiver(7689, 0, "1357").start();
        final List<Message> replies = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies each message, since the looper recycles the original once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        };
        TestUI screen = Robolectric.buildActivity(TestUI.class).setup().get();
        DeviceDialog dialog = new DeviceDialog(screen, "fromadapter", "127.0.0.1", handler);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.et_device_dialog_pin)).setText("1357");
        dialog.findViewById(R.id.tv_device_dialog_sure).performClick();
        assertFalse(dialog.isShowing());
        await(() -> !replies.isEmpty());
        // what 1 with a JSON reply whose state is "true" and whose device port is the receiver's
        // TCP port.
        assertEquals(1, replies.get(0).what);
        JSONObject reply = new JSONObject((String) replies.get(0).obj);
        assertEquals("true", reply.getString("state"));
        assertEquals(receiver.tcpPort(), reply.getJSONObject("deviceInfo").getInt("port"));
    }

    /** The stand-in receiver (UDP on any port), SocketService linked to it, bound by every screen. */
    private void connect() throws Exception {
        // Both ports are given as 0, with the PIN 0000.
        receiver = new Receiver(0, 0, "0000").start();
        service = Host.connect(receiver.tcpPort());
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Idles the main looper so work posted during setup runs before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

}
