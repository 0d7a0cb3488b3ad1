package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.cast.QuatatecLoacalFilePushService;
import com.quatatec.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.quatatec.screensync.cast.ScreenRecordService;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.data.FileRecord;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.FileUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.widget.ConfirmNetworkDialog;
import com.quatatec.zxinglibrary.android.CaptureActivity;
import com.quatatec.zxinglibrary.bean.ZxingConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/** The launcher and the hub against the stand-in receiver, on 127.0.0.1. */
@RunWith(Host.Runner.class)
public class HubTest {
    /**
     * The receiver's PIN, either typed into the PIN dialog or carried in the QR code; the app
     * stores it under deviceNamePINCODE followed by the IP.
     */
    private static final String PIN = "8642";
    private final Host host = new Host();
    private Receiver receiver;
    /**
     * Every screen shown through show(), so tearDown can close whatever a test left open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The hub's controller, kept so tests can read its views or destroy it themselves.
     */
    private ActivityController<OperationalActivity> hub;

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Screens the test already destroyed itself are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The receiver is stopped last, after the screens that talk to it are gone.
        receiver.stop();
    }

    /** Creates and shows a screen; the system connects it to SocketService as soon as it is created. */
    private <T extends Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // Idling between create and start lets the work queued during creation run before the
        // screen starts and resumes.
        shadowOf(Looper.getMainLooper()).idle();
        screens.add(controller.start().resume().visible());
        return controller;
    }

    /** The next screen the activity starts (the permission prompt passed over), of this class. */
    private static Intent opened(Activity activity, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> {
            // Intents with no component are drained inside the loop, so only an intent naming a
            // class, or an empty queue, ends each pass.
            do {
                next[0] = shadowOf(activity).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The hub as the launcher opens it once the receiver is connected; it registers the phone. */
    private OperationalActivity openHub(Activity scan) throws Exception {
        hub = show(OperationalActivity.class, opened(scan, OperationalActivity.class));
        // The launcher finishes itself once it has opened the hub.
        assertTrue(scan.isFinishing());
        await(() -> receiver.await("deviceRegister", 0) != null);
        assertTrue(receiver.await("deviceRegister", 0).contains("\"connectCode\":\"127.0.0.1\""));
        return hub.get();
    }

    /** Confirms the hub's cast dialog and grants the screen capture; the cast service's start. */
    private Intent confirmCast(OperationalActivity activity, Class<?> service) throws Exception {
        // Confirming the dialog starts the screen-capture request for a result; answering it with
        // RESULT_OK and the Host's grant lets the hub start the given service, and that service's
        // start intent is returned.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_exit_dialog_sure).performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Host.projectionGrant());
        return host.awaitStarted(service);
    }

    /** The text of a help screen: its layout's one TextView. */
    private static String helpText(Activity screen) {
        // The first child of the content frame is the screen's layout, and that layout's first
        // child is the help text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    /** A hub connected to a receiver on a free port, as after pairing, with the hardware encoder set. */
    private OperationalActivity connectedHub() throws Exception {
        // Port 0 is passed, and the real port is read back through tcpPort(); SoftCode set to
        // false selects the hardware encoder, and successip holds the address stored as paired.
        receiver = new Receiver(0, 0, PIN).start();
        SharedPreUtils.getInstance().putBoolean("SoftCode", false);
        SharedPreUtils.getInstance().putString("successip", "127.0.0.1");
        ScanActivity scan = show(ScanActivity.class, null).get();
        // onStartCommand is called directly on the Host's SocketService, with the port passed as a
        // string.
        host.socket.onStartCommand(new Intent(host.app, SocketService.class)
                .putExtra("intentIp", "127.0.0.1").putExtra("intentPort", "" + receiver.tcpPort()), 0, 1);
        return openHub(scan);
    }

    @Test
    public void connectingWithThePinOpensTheHubWhichRegisters() throws Exception {
        receiver = new Receiver(7689, 0, PIN).start();
        SharedPreUtils.getInstance().putString("deviceNamePINCODE127.0.0.1", "");
        ScanActivity scan = show(ScanActivity.class, null).get();
        // The tip opens WhatLianJieActivity, whose text is the what_connect string.
        scan.findViewById(R.id.rl_activity_scan_tip).performClick();
        assertEquals(scan.getString(R.string.what_connect), helpText(show(WhatLianJieActivity.class, opened(scan, WhatLianJieActivity.class)).get()));
        RecyclerView devices = scan.findViewById(R.id.rv_acitviy_scan_devices);
        // The device list fills once the receiver is found, and the first row's connect button
        // opens the PIN dialog.
        await(() -> devices.getChildCount() > 0);
        devices.getChildAt(0).findViewById(R.id.bt_device_connect).performClick();

        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_device_dialog_pin)).setText(PIN);
        pinDialog.findViewById(R.id.tv_device_dialog_sure).performClick();
        // Accepting the PIN stores it under the receiver's address; the Host then runs the
        // SocketService start that was requested.
        await(() -> PIN.equals(SharedPreUtils.getInstance().getString("deviceNamePINCODE127.0.0.1")));
        host.runSocketService();
        openHub(scan);
    }

    @Test
    public void qrResults() throws Exception {
        receiver = new Receiver(0, 0, PIN).start();
        ScanActivity scan = show(ScanActivity.class, null).get();
        scan.findViewById(R.id.scan_button_scan).performClick();
        Intent capture = opened(scan, CaptureActivity.class);
        // The scanner is opened with its bottom layout hidden.
        assertFalse(((ZxingConfig) capture.getSerializableExtra("zxingConfig")).isShowbottomLayout());

        // one field: not a code of a receiver
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", "hello"));
        // A code the launcher cannot use brings up the network-confirm dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmNetworkDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // three fields: no port, not a code of a receiver either
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", "q%1%127.0.0.1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // four fields: the quick cast to ip:port
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", "q%1%127.0.0.1%7000"));
        // A four-field code opens the quick cast screen, with the third and fourth fields passed
        // as the ip and port strings.
        Intent quick = opened(scan, QuickScreenActivity.class);
        assertEquals("127.0.0.1", quick.getStringExtra("intentIp"));
        assertEquals("7000", quick.getStringExtra("intentPort"));

        // six fields: ip, port, PIN and name; connects and opens the hub
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent",
                "s%1%127.0.0.1%" + receiver.tcpPort() + "%" + PIN + "%Big Screen"));
        // The PIN from the fifth field is stored at once, and the sixth field, the name, later
        // appears on the hub.
        assertEquals(PIN, SharedPreUtils.getInstance().getString("deviceNamePINCODE127.0.0.1"));
        host.runSocketService();
        openHub(scan);
        assertEquals("Big Screen", ((TextView) hub.get().findViewById(R.id.iv_project_operation_name)).getText().toString());
    }

    @Test
    public void screenCastSendsTheCastUrlAndOpensTheCastScreen() throws Exception {
        OperationalActivity activity = connectedHub();
        activity.findViewById(R.id.root_project_screen).performClick();
        // The dialog's help link opens the phone-screen help screen before the cast is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_screen_dialog).performClick();
        assertEquals(activity.getString(R.string.what_phone_screen), helpText(show(WhatPhoneScreen.class, opened(activity, WhatPhoneScreen.class)).get()));
        // The service is built from the intent the hub started and is run by hand, because
        // Robolectric records service starts but does not run the services.
        ServiceController<ScreenRecordSaveFileAndPushService> cast = Robolectric.buildService(
                ScreenRecordSaveFileAndPushService.class, confirmCast(activity, ScreenRecordSaveFileAndPushService.class))
                .create().startCommand(0, 1);
        try {
            await(() -> receiver.log().toString().contains("screenProjectionResponse\",\"state\":\"success\""));
            assertTrue(receiver.await("screenSend", 0).contains("rtsp:\\/\\/127.0.0.1:8554\\/screen"));
            opened(activity, MainActivity.class);
        } finally {
            // In finally, the cast is stopped with nativeStop and any compatibility overrides are
            // cleared, so a failed assertion leaves neither behind for later tests.
            cast.withIntent(new Intent().setAction("nativeStop")).startCommand(0, 2);
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void softEncodingSwitchedOnAfterTheHubOpenedCastsWithTheSoftServiceAndCloseStopsIt() throws Exception {
        OperationalActivity activity = connectedHub();
        // SoftCode is switched after connectedHub has set it to false, so the hub reads it when
        // the cast starts and ScreenRecordService is the service expected.
        SharedPreUtils.getInstance().putBoolean("SoftCode", true);
        try {
            activity.findViewById(R.id.root_project_screen).performClick();
            Intent start = confirmCast(activity, ScreenRecordService.class);
            ServiceController<ScreenRecordService> cast = Robolectric.buildService(ScreenRecordService.class, start)
                    .create().startCommand(0, 1);
            // a configuration change that turns nothing (a locale, a theme) keeps the capture
            Object reader = ReflectionHelpers.getField(cast.get(), "imageReader");
            MyApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(reader, ReflectionHelpers.getField(cast.get(), "imageReader"));
            // a second start ends the running capture before it starts its own
            Thread encoder = ReflectionHelpers.getField(cast.get(), "softEncodeThread");
            cast.withIntent(start).startCommand(0, 2);
            // The first run's encoder thread has ended by the time the second start returns.
            assertFalse(encoder.isAlive());
            ActivityController<MainActivity> main = show(MainActivity.class, opened(activity, MainActivity.class));
            main.get().findViewById(R.id.closeText).performClick();
            main.pause().stop().destroy();
            // Closing the main screen causes a nativeStop start aimed at ScreenRecordService,
            // which the test runs on the same controller.
            Intent stop = Host.nextStarted("nativeStop");
            assertEquals(ScreenRecordService.class.getName(), stop.getComponent().getClassName());
            cast.withIntent(stop).startCommand(0, 3);
            // Once the stop has run, the library no longer reports a running cast.
            assertFalse(StreamerLibrary.castIsRunning());
            cast.withIntent(stop).startCommand(0, 4);   // a second stop finds the cast ended
        } finally {
            // SoftCode is reset in finally, so later tests cast with the hardware service.
            SharedPreUtils.getInstance().putBoolean("SoftCode", false);
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void remoteControlPlaysTheReceiversUrl() throws Exception {
        OperationalActivity activity = connectedHub();
        activity.findViewById(R.id.root_project_remote).performClick();
        String url = opened(activity, PlayerActivity.class).getStringExtra("url");
        assertTrue(url, url.startsWith("rtsp://127.0.0.1:"));
        assertTrue(receiver.log().toString().contains("\"url\":\"" + url + "\""));
    }

    @Test
    public void aFileFromThePickerIsUploadedAndRecorded_aPushedOneOpensTheControlScreen() throws Exception {
        OperationalActivity activity = connectedHub();
        // notes.txt holds exactly 12 bytes, which matches the receiver's "12/12 bytes" log line.
        File dir = Files.createTempDirectory("send").toFile();
        File doc = new File(dir, "notes.txt"), clip = new File(dir, "clip.mp4");
        Files.write(doc.toPath(), "twelve bytes".getBytes());
        Files.write(clip.toPath(), "some video".getBytes());

        Bundle upload = new Bundle();
        upload.putString("FilePath", doc.getPath());
        upload.putString("FilePushType", "Upload");
        // With the Upload type the file is sent over the link and a FileRecord with its path is
        // stored; the loop below waits for that record.
        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "SendFile", upload);
        await(() -> {
            for (FileRecord record : MyApp.getInstance().getRecordDao().getAllRecords()) {
                if (record.getPath().equals(doc.getPath())) return true;
            }
            return false;
        });
        assertTrue(receiver.log().toString().contains("notes.txt 12/12 bytes, md5 matches"));

        Bundle push = new Bundle();
        push.putString("FilePath", clip.getPath());
        push.putString("FilePushType", "Push");
        // With the Push type the local file push service is started instead, and the test runs it
        // by hand from the intent the app started.
        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "SendFile", push);
        ServiceController<QuatatecLoacalFilePushService> pusher = Robolectric.buildService(
                QuatatecLoacalFilePushService.class, host.awaitStarted(QuatatecLoacalFilePushService.class))
                .create().startCommand(0, 1);
        try {
            Intent control = opened(activity, AudioVideoFilePusherControlActivity.class);
            // The control screen's fileId is the md5 that FileUtils computes for the clip with
            // 5120 as its second argument.
            assertEquals(FileUtils.getAVPushFileMD5(clip.getPath(), 5120), control.getStringExtra("fileId"));
            // the pusher's URL, with the phone's Wi-Fi address (127.0.0.1 here) as its host
            String url = new JSONObject(receiver.await("fileLiveStream", 5000)).getJSONObject("streamInfo").getString("url");
            assertTrue(url, url.startsWith("rtsp://127.0.0.1:"));
        } finally {
            // The pusher is stopped with localFileStop whatever the assertions did.
            pusher.withIntent(new Intent().setAction("localFileStop")).startCommand(0, 2);
        }
    }

    @Test
    public void exitSaysGoodbyeAndReturnsToTheLauncher() throws Exception {
        OperationalActivity activity = connectedHub();
        activity.findViewById(R.id.tv_exit_quit).performClick();
        // Confirming the exit sends deviceDisconnect and opens the launcher, marked as coming from
        // OperationalActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_exit_dialog_sure).performClick();
        assertNotNull(receiver.await("deviceDisconnect", 5000));
        Intent scan = opened(activity, ScanActivity.class);
        assertEquals("OperationalActivity", scan.getStringExtra("from_activity_name"));
        assertTrue(activity.isFinishing());
        // The hub is destroyed and the Host's pending stops are run before the receiver's "link
        // closed" line is awaited.
        hub.pause().stop().destroy();
        host.runStops();
        await(() -> receiver.log().contains("link closed"));
    }

    @Test
    public void theReceiverClosingTheLinkReturnsToTheLauncher() throws Exception {
        OperationalActivity activity = connectedHub();
        // When the receiver closes the links, it is the app's broadcast receiver, not the hub,
        // that reopens the launcher, as the from_activity_name extra shows, and a toast is shown.
        receiver.closeLinks();
        Intent scan = opened(activity, ScanActivity.class);
        assertEquals("OperationalBroadcastReceiver", scan.getStringExtra("from_activity_name"));
        assertTrue(activity.isFinishing());
        assertEquals("服务器断开连接", ShadowToast.getTextOfLatestToast());
    }
}
