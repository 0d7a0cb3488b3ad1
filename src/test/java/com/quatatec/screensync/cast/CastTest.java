package com.quatatec.screensync.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.quatatec.screensync.StreamerLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@org.robolectric.annotation.Config(application = android.app.Application.class) // TMP
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { received.add(i); }
        }, filter);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 250 && !cond.call(); i++) Thread.sleep(20);
        assertTrue(cond.call());
    }

    /**
     * The screen-capture grant a device gives: a projection binder that answers every call; at the
     * app's targetSdk 28 a projection needs no callback registered (change 269849258 is off).
     */
    private static Intent projectionGrant() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (reply != null) reply.writeNoException();
                return true;
            }
        });
        return new Intent().putExtras(extras);
    }

    @Test
    public void nativeStartPushesEncodedFramesToAttachedReceiverAndNativeStopEnds() throws Exception {
        listen("com.intent.action.screencast");
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Intent start = new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStart")
                .putExtra("frameRate", 20).putExtra("rtspPort", port).putExtra("width", 720)
                .putExtra("height", 1280).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", projectionGrant()).putExtra("bitRate", 3600000).putExtra("i_frame", 2);
        ServiceController<ScreenRecordSaveFileAndPushService> service =
                Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, received.get(0).getIntExtra("state", -1));

        try (Socket receiver = new Socket("127.0.0.1", port)) {
            waitFor(StreamerLibrary::rtspClientIsConnecting);
            // what the screen gives the encoder's surface: one encoded frame out of the codec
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

        service.withIntent(new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStop")).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.get(1).getIntExtra("state", -1));
        assertTrue(!StreamerLibrary.castIsRunning());
        Compatibility.clearOverrides();
    }

    private byte[] pull(String url) throws Exception {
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
    public void filePushServesTheFileAtTheAnnouncedUrl_flacAsItsWav() throws Exception {
        listen("com.intent.action.local.file.push.started", "com.intent.action.localfilepush");
        File dir = Files.createTempDirectory("push").toFile();
        File video = new File(dir, "clip.mp4"), flac = new File(dir, "song.flac");
        Files.write(video.toPath(), "video bytes".getBytes());
        Files.write(flac.toPath(), "flac bytes".getBytes());
        for (File file : new File[] {video, flac}) {
            Intent start = new Intent(app, QuatatecLoacalFilePushService.class)
                    .putExtra("localFilePath", file.getPath()).putExtra("localFileIndexPath", "test.vts");
            ServiceController<QuatatecLoacalFilePushService> service =
                    Robolectric.buildService(QuatatecLoacalFilePushService.class, start).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            String url = received.get(received.size() - 2).getStringExtra("localPushRtspUrl");
            assertTrue(url, url.startsWith("rtsp://127.0.0.1:") && url.endsWith("/test.vts"));
            byte[] served = pull(url);
            byte[] bytes = Files.readAllBytes(file.toPath());
            // the flac goes out as its .wav sibling: a 44-byte WAV header, then the source's bytes
            int header = file == flac ? 44 : 0;
            assertEquals(bytes.length + header, served.length);
            assertArrayEquals(bytes, java.util.Arrays.copyOfRange(served, header, served.length));
            service.withIntent(new Intent("localFileStop")).startCommand(0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(1, received.get(received.size() - 1).getIntExtra("file_push_state", -1));
        }
        assertTrue(!new File(dir, "song.wav").exists());
    }
}
