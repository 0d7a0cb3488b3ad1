package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import receiver.Receiver;

/**
 * The start (README): the stand-in receiver, then the app under Robolectric (MyApp, then the
 * launcher ScanActivity created and resumed), which finds the receiver; prints what the screen shows.
 */
@RunWith(Host.Runner.class)
public class StartTest {

    @Test
    public void theLauncherListsTheReceiver() throws Exception {
        Receiver receiver = new Receiver(7689, 0, "1234").start();
        try {
            new Host();
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
            RecyclerView devices = scan.findViewById(R.id.rv_acitviy_scan_devices);
            await(() -> devices.getChildCount() > 0);
            String shown = Host.rows(devices);
            System.out.println("[launcher] receivers found:\n" + shown);
            assertTrue(shown, shown.startsWith("ScreenSync Receiver | ") && shown.contains("| 127.0.0.1 | 连接"));
        } finally {
            receiver.stop();
        }
    }
}
