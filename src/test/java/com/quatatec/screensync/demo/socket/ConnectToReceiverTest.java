/*
 * Tests the discovery, pairing and TCP link against a Receiver started before each test and
 * stopped after it. UdpBroadThread results come back through a main-looper Handler, whose messages
 * are collected in messages. The SocketService link reports through local broadcasts, which the
 * test records in broadcasts and looks up with received. Host.await polls until a condition holds,
 * so each assertion that depends on network replies waits for its message or broadcast first.
 */
package com.quatatec.screensync.demo.socket;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.bean.DeviceBean;
import com.quatatec.screensync.demo.socket.bean.ScreenBean;
import com.quatatec.screensync.demo.socket.oksocket.OriginalData;
import com.quatatec.screensync.demo.socket.udp.UdpBroadThread;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.Receiver;

/** Discover, pair and connect, against the stand-in receiver on 127.0.0.1. */
@RunWith(Host.Runner.class)
public class ConnectToReceiverTest {
    private static final String PIN = "2468";
    private Receiver receiver;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Each message is copied with Message.obtain because the Looper recycles the original once
     * handleMessage returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver(7689, 0, PIN).start();
        SharedPreUtils.getInstance().putString("discoveryAddress", "127.0.0.1");
        IntentFilter filter = new IntentFilter("SocketConnectionSuccess");
        filter.addAction("SocketDisconnection");
        filter.addAction("SHARE_SCREEN_RESPONSE");
        // Only the connection success, disconnection and share-screen response actions are
        // recorded, in the order they arrive.
        LocalBroadcastManager.getInstance(MyApp.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the receiver so the next test can start its own on the same port.
        receiver.stop();
    }

    @Test
    public void discoverReportsTheSearchResponse() throws Exception {
        // Mode 1 is discovery and takes no PIN or address. Its answer arrives as message what 0,
        // carrying JSON with a deviceInfo object.
        new UdpBroadThread(handler, 1, "", "").start();
        await(() -> !messages.isEmpty());
        assertEquals(0, messages.get(0).what);
        JSONObject info = new JSONObject((String) messages.get(0).obj).getJSONObject("deviceInfo");
        assertEquals("127.0.0.1", info.getString("ip"));
        assertEquals("ScreenSync Receiver", info.getString("name"));
    }

    @Test
    public void pairGivesTheTcpPortForTheRightPinOnly() throws Exception {
        // The wrong PIN is answered with state "false" and a message that names the PIN.
        new UdpBroadThread(handler, 2, "1111", "127.0.0.1").start();
        await(() -> messages.size() == 1);
        JSONObject wrong = new JSONObject((String) messages.get(0).obj);
        assertEquals("false", wrong.getString("state"));
        assertEquals("PIN 1111 is wrong", wrong.getString("message"));

        new UdpBroadThread(handler, 2, PIN, "127.0.0.1").start();
        String key = "deviceNamePINCODE127.0.0.1";
        // The test waits for both the second message and the stored PIN, under a key made of
        // "deviceNamePINCODE" plus the address, because the PIN may be stored after the message
        // arrives.
        await(() -> messages.size() == 2 && PIN.equals(SharedPreUtils.getInstance().getString(key)));
        JSONObject right = new JSONObject((String) messages.get(1).obj);
        assertEquals(1, messages.get(1).what);
        assertEquals("true", right.getString("state"));
        assertEquals(receiver.tcpPort(), right.getJSONObject("deviceInfo").getInt("port"));
    }

    @Test
    public void stopEndsAPairingThatNobodyAnswers() throws Exception {
        UdpBroadThread pairing = new UdpBroadThread(handler, 2, PIN, "127.0.0.2");
        pairing.start();
        Thread.sleep(300);   // sent, waiting for an answer
        pairing.stopRunning();
        // join gives the thread up to 2 s to end. If it is still alive after that, the assertion
        // fails.
        pairing.join(2000);
        assertFalse(pairing.isAlive());
    }

    @Test
    public void connectSendReplyAndLoseTheLink() throws Exception {
        SocketService service = start("127.0.0.1", "" + receiver.tcpPort());
        await(() -> received("SocketConnectionSuccess") != null);
        // a packet with an empty body is dropped
        new SocketAdapter(service.getConnectionManager()).onOriginalDataReceived(null, null, new OriginalData(new byte[0]));

        service.sendData(new DeviceBean("127.0.0.1", "phone-uuid"));
        // receiver.await returns the text of the deviceRegister command it received within 5000
        // ms, which must carry the address as connectCode.
        assertTrue(receiver.await("deviceRegister", 5000).contains("\"connectCode\":\"127.0.0.1\""));

        // A local socket on a free port stands for the stream address sent in the ScreenBean. It
        // stays open until the share-screen response broadcast arrives.
        try (ServerSocket cast = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            service.sendData(new ScreenBean("screenSend", "rtsp://127.0.0.1:" + cast.getLocalPort() + "/screen"));
            await(() -> received("SHARE_SCREEN_RESPONSE") != null);
        }
        JSONObject reply = new JSONObject(received("SHARE_SCREEN_RESPONSE").getStringExtra("responseSubCmd"));
        assertEquals("screenProjectionResponse", reply.getString("cmdType"));
        assertEquals("success", reply.getString("state"));

        // Once the receiver closes the link, the service broadcasts SocketDisconnection and the
        // manager reports that it is not connected.
        receiver.closeLinks();
        await(() -> received("SocketDisconnection") != null);
        assertFalse(service.getConnectionManager().isConnected());
    }

    @Test
    public void anEmptyPortIsRefusedAndAClosedPortFails() throws Exception {
        SocketService refused = start("127.0.0.1", "");
        // The toast is shown only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IP Or Port Is Empty", ShadowToast.getTextOfLatestToast());
        assertNull(refused.getConnectionManager());
        // the system's restart of the sticky service after the process died carries no intent
        SocketService restarted = Robolectric.buildService(SocketService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertNull(restarted.getConnectionManager());

        int closed;
        // The port is bound and closed at once, so nothing listens on it when the service
        // connects. The failure arrives as a disconnection broadcast with no success broadcast
        // before it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        start("127.0.0.1", "" + closed);
        await(() -> received("SocketDisconnection") != null);
        assertNull(received("SocketConnectionSuccess"));
    }

    /**
     * Builds the service with the intentIp and intentPort extras, then runs onCreate and
     * onStartCommand with flags 0 and start id 1.
     */
    private SocketService start(String ip, String port) {
        Intent intent = new Intent(MyApp.getContext(), SocketService.class)
                .putExtra("intentIp", ip).putExtra("intentPort", port);
        ServiceController<SocketService> controller = Robolectric.buildService(SocketService.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    /**
     * Returns the first recorded broadcast with this action, or null when none has arrived yet.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

}
