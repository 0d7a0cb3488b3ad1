package com.quatatec.screensync.cast;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.support.v4.content.LocalBroadcastManager;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.ctrl.RTSPClient;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.rtspConnection.rtspClientConnectionCheckThread;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.socket.bean.RemoteBean;
import com.quatatec.screensync.demo.utils.ShareScreenUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.Receiver;

/** The cast layer through the libstreamer stand-in, on 127.0.0.1. */
@RunWith(Host.Runner.class)
public class CastTest {
    private final Context app = MyApp.getContext();
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { received.add(i); }
        }, filter);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if (action.equals(i.getAction())) found = i;
        return found;
    }


    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
    }

    @Test
    public void nativeStartPushesEncodedFramesToAnAttachedReceiverAndNativeStopEnds() throws Exception {
        listen("com.intent.action.screencast");
        int port = freePort();
        Intent start = new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStart")
                .putExtra("frameRate", 20).putExtra("rtspPort", port).putExtra("width", 720)
                .putExtra("height", 1280).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", Host.projectionGrant()).putExtra("bitRate", 3600000).putExtra("i_frame", 2);
        try {
            ServiceController<ScreenRecordSaveFileAndPushService> service =
                    Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, start).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            assertEquals(0, last("com.intent.action.screencast").getIntExtra("state", -1));

            try (Socket receiver = new Socket("127.0.0.1", port)) {
                await(StreamerLibrary::rtspClientIsConnecting);
                // what the screen gives the encoder's input surface comes out of the codec as a frame
                MediaCodec encoder = ReflectionHelpers.getField(service.get(), "encoder");
                byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
                int index = encoder.dequeueInputBuffer(1000000);
                encoder.getInputBuffer(index).put(frame);
                encoder.queueInputBuffer(index, 0, frame.length, 0, 0);
                byte[] got = new byte[frame.length];
                receiver.setSoTimeout(5000);
                new DataInputStream(receiver.getInputStream()).readFully(got);
                assertArrayEquals(frame, got);
            }

            service.withIntent(new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStop"))
                    .startCommand(0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(1, last("com.intent.action.screencast").getIntExtra("state", -1));
            assertFalse(StreamerLibrary.castIsRunning());
        } finally {
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void nativeStopWhileIdleDoesNothing() {
        listen("com.intent.action.screencast");
        Robolectric.buildService(ScreenRecordSaveFileAndPushService.class,
                new Intent().setAction("nativeStop")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(last("com.intent.action.screencast"));
    }

    private static byte[] pull(String url) throws Exception {
        URI uri = URI.create(url);
        try (Socket s = new Socket(uri.getHost(), uri.getPort()); InputStream in = s.getInputStream()) {
            s.setSoTimeout(5000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void filePushServesTheFileAtTheAnnouncedUrl_aFlacAsItsWav() throws Exception {
        listen("com.intent.action.local.file.push.started", "com.intent.action.localfilepush");
        File dir = Files.createTempDirectory("push").toFile();
        File video = new File(dir, "clip.mp4"), flac = new File(dir, "song.flac");
        Files.write(video.toPath(), "video bytes".getBytes());
        Files.write(flac.toPath(), "flac bytes".getBytes());
        for (File file : new File[] {video, flac}) {
            ShareScreenUtils.startFilePushRTSPServer(app, file.getPath(), "test.vts");
            ServiceController<QuatatecLoacalFilePushService> service = Robolectric.buildService(
                    QuatatecLoacalFilePushService.class, shadowOf(MyApp.getInstance()).getNextStartedService())
                    .create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            String url = last("com.intent.action.local.file.push.started").getStringExtra("localPushRtspUrl");
            assertTrue(url, url.startsWith("rtsp://127.0.0.1:") && url.endsWith("/test.vts"));
            byte[] served = pull(url);
            byte[] bytes = Files.readAllBytes(file.toPath());
            // the flac goes out as its .wav sibling: a 44-byte WAV header, then the source's bytes
            int header = file == flac ? 44 : 0;
            assertEquals(bytes.length + header, served.length);
            assertArrayEquals(bytes, Arrays.copyOfRange(served, header, served.length));
            ShareScreenUtils.stopFilePush(app);
            service.withIntent(shadowOf(MyApp.getInstance()).getNextStartedService()).startCommand(0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(1, last("com.intent.action.localfilepush").getIntExtra("file_push_state", -1));
        }
        assertFalse(new File(dir, "song.wav").exists());
    }

    @Test
    public void startPlayHandsTheReceiversStreamToTheVideoListener() throws Exception {
        listen("REMOTE_CONTROL_RESPONSE");
        Receiver receiver = new Receiver(0, 0, "1234").start();
        SocketService socket = Host.connect(receiver.tcpPort());
        socket.sendData(new RemoteBean("remoteControl"));
        await(() -> last("REMOTE_CONTROL_RESPONSE") != null);
        String url = new JSONObject(last("REMOTE_CONTROL_RESPONSE").getStringExtra("responseSubCmd")).getString("url");

        ByteArrayOutputStream video = new ByteArrayOutputStream();
        RTSPClient.setVideoListener((bytes, len) -> {
            synchronized (video) { video.write(bytes, 0, len); }
        });
        Thread player = new Thread(() -> RTSPClient.startPlay(url));
        player.start();
        await(() -> { synchronized (video) { return video.size() >= 14; } });
        RTSPClient.stopPlay();
        player.join(5000);
        assertFalse(player.isAlive());
        byte[] first = Arrays.copyOf(video.toByteArray(), 14);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 0, 0, 0, 0, 0, 1, 0x65, 0, 1}, first);
        receiver.stop();
    }

    @Test
    public void watchdogBroadcastsOnceTheLastReceiverLeaves() throws Exception {
        listen("rtspClientDisconnetion");
        int port = freePort();
        StreamServerThread server = new StreamServerThread();
        assertTrue(server.initCast(20, port, false));
        server.start();
        Socket receiver = new Socket("127.0.0.1", port);
        await(StreamerLibrary::rtspClientIsConnecting);
        new rtspClientConnectionCheckThread(app).start();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(last("rtspClientDisconnetion"));
        receiver.close();
        await(() -> last("rtspClientDisconnetion") != null);
        server.stopCast();
        server.join(5000);
        assertFalse(server.isAlive());
    }
}
