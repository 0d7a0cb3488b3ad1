/*
 * Robolectric tests of screen casting and local file pushing, each run over sockets on 127.0.0.1.
 * listen registers a local broadcast receiver that stores intents in received, and last returns
 * the newest intent for an action. Cast tests start ScreenRecordSaveFileAndPushService with
 * castStart's intent. They feed frames into its encoder field through queue, read them back from a
 * socket on the RTSP port, and stop each drain thread with endOfStream. Further tests cover the
 * file push URL and its bytes, a paused soft encoder, RTSPClient playback and the disconnection
 * watchdog.
 */
package com.quatatec.screensync.cast;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import org.robolectric.RuntimeEnvironment;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import receiver.Receiver;

/** The cast layer through the libstreamer stand-in, on 127.0.0.1. */
@RunWith(Host.Runner.class)
public class CastTest {
    /**
     * The app context, so broadcasts go through the same LocalBroadcastManager instance the
     * services use.
     */
    private final Context app = MyApp.getContext();
    /**
     * Receivers may add while last() iterates. CopyOnWriteArrayList iterates over a snapshot, so
     * that never throws ConcurrentModificationException.
     */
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
        // Keeps overwriting, so the newest matching intent wins. It returns null when none has
        // arrived.
        for (Intent i : received) if (action.equals(i.getAction())) found = i;
        return found;
    }


    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port on the loopback address. The socket is closed
        // on return, leaving that port for the service to bind.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
    }

    private Intent castStart(int port) {
        // Asks for 20 fps, 720 × 1280, 3600000 bit/s and i_frame 2 on the given port, with a
        // RESULT_OK projection grant from Host.
        return new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStart")
                .putExtra("frameRate", 20).putExtra("rtspPort", port).putExtra("width", 720)
                .putExtra("height", 1280).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", Host.projectionGrant()).putExtra("bitRate", 3600000).putExtra("i_frame", 2);
    }

    /** What the screen gives the encoder's input surface comes out of the codec as a frame. */
    private static void queue(MediaCodec encoder, byte[] frame, int flags) {
        // Waits up to 1000000 µs (1 s) for a free input buffer of the encoder.
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(frame);
        // The whole frame is queued with presentation time 0 and the given flags.
        encoder.queueInputBuffer(index, 0, frame.length, 0, flags);
    }

    /**
     * Once the cast's drain thread has left its loop (its pause before the last drain), the rest
     * of its encoder, then the end of stream that signalEndOfInputStream gives on a device: the
     * thread ends once it has them.
     */
    private static void endOfStream(MediaCodec encoder, Thread drain, byte[]... rest) throws Exception {
        // Waits until the drain thread's stack shows a sleep call, so the frames queued next are
        // taken by its final drain rather than by the loop.
        await(() -> Arrays.stream(drain.getStackTrace()).anyMatch(e -> e.getMethodName().equals("sleep")));
        for (byte[] frame : rest) queue(encoder, frame, 0);
        // An empty buffer flagged END_OF_STREAM marks the end.
        queue(encoder, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Gives the thread up to 5 s, then requires it to have ended.
        drain.join(5000);
        assertFalse(drain.isAlive());
    }

    /** A receiver attached to the cast on port gets a frame that the encoder gives. */
    private static void assertPushed(ServiceController<ScreenRecordSaveFileAndPushService> service, int port) throws Exception {
        try (Socket receiver = new Socket("127.0.0.1", port)) {
            // Waits for the server to register the client before queuing, so the frame is not
            // produced before any receiver is attached.
            await(StreamerLibrary::rtspClientIsConnecting);
            byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
            // The encoder is the service's private field, read by reflection.
            queue(ReflectionHelpers.getField(service.get(), "encoder"), frame, 0);
            byte[] got = new byte[frame.length];
            receiver.setSoTimeout(5000);
            // readFully blocks until exactly the frame's 8 bytes arrive or the 5 s timeout throws.
            // Equality means the frame was pushed unchanged.
            new DataInputStream(receiver.getInputStream()).readFully(got);
            assertArrayEquals(frame, got);
        }
    }

    @Test
    public void nativeStartPushesEncodedFramesToAnAttachedReceiverAndNativeStopEnds() throws Exception {
        listen("com.intent.action.screencast");
        int port = freePort();
        Intent start = castStart(port);
        try {
            ServiceController<ScreenRecordSaveFileAndPushService> service =
                    Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, start).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            // State 0 in the screencast broadcast marks the start, and state 1 (checked below)
            // marks the stop.
            assertEquals(0, last("com.intent.action.screencast").getIntExtra("state", -1));
            assertPushed(service, port);

            // a configuration change that turns nothing (a locale, a font scale) keeps the encoder;
            // a turn to landscape gives one of the turned size, and the old one's thread ends
            MediaCodec encoder = ReflectionHelpers.getField(service.get(), "encoder");
            Thread drain = ReflectionHelpers.getField(service.get(), "encodeThread");
            app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            ShadowLooper.idleMainLooper();
            assertSame(encoder, ReflectionHelpers.getField(service.get(), "encoder"));
            RuntimeEnvironment.setQualifiers("+land");
            app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            ShadowLooper.idleMainLooper();
            assertNotSame(encoder, ReflectionHelpers.getField(service.get(), "encoder"));
            // The static rotated flag is expected to be set by the landscape change.
            assertTrue(ScreenRecordSaveFileAndPushService.rotated);
            endOfStream(encoder, drain);

            // a second start ends the running cast before it starts its own
            encoder = ReflectionHelpers.getField(service.get(), "encoder");
            drain = ReflectionHelpers.getField(service.get(), "encodeThread");
            Compatibility.clearOverrides();   // the new grant sets them again
            // Same port as the running cast, so the old cast must have released it for
            // assertPushed to connect again.
            service.withIntent(castStart(port)).startCommand(0, 2);
            endOfStream(encoder, drain);
            assertPushed(service, port);

            encoder = ReflectionHelpers.getField(service.get(), "encoder");
            drain = ReflectionHelpers.getField(service.get(), "encodeThread");
            service.withIntent(new Intent(app, ScreenRecordSaveFileAndPushService.class).setAction("nativeStop"))
                    .startCommand(0, 3);
            ShadowLooper.idleMainLooper();
            assertEquals(1, last("com.intent.action.screencast").getIntExtra("state", -1));
            assertFalse(StreamerLibrary.castIsRunning());
            service.withIntent(new Intent().setAction("nativeStop")).startCommand(0, 4);   // finds it ended
            // what the encoder still held at the stop goes into the MP4 too
            byte[] rest = {0, 0, 0, 1, 0x41, 4, 5, 6};
            // The frame still in the old encoder at the stop is drained after the stop broadcast.
            endOfStream(encoder, drain, rest);
            byte[] saved = Files.readAllBytes(new File(ReflectionHelpers.getStaticField(ScreenSaveFileThread.class, "externalPath")
                    + "/ScreenCapture/" + ReflectionHelpers.getField(drain, "fileTimestamp") + ".mp4").toPath());
            // The MP4 must end with the rest frame's bytes exactly.
            assertArrayEquals(rest, Arrays.copyOfRange(saved, saved.length - rest.length, saved.length));
        } finally {
            // Clears compat overrides in finally so one test's grant does not carry over into the
            // next.
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void aCastWhoseRecordingCannotBeSavedStillPushes() throws Exception {
        // a file where the recordings' folder belongs: no MP4 can be made there
        File folder = new File((String) ReflectionHelpers.getStaticField(ScreenSaveFileThread.class, "externalPath"), "ScreenCapture");
        // listFiles returns null when the folder is missing, so that case is turned into an empty
        // array.
        File[] old = folder.listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        folder.delete();
        // createNewFile is true only if nothing had that name, which confirms the folder was
        // removed before a plain file takes its place.
        assertTrue(folder.createNewFile());
        int port = freePort();
        try {
            ServiceController<ScreenRecordSaveFileAndPushService> service =
                    Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, castStart(port)).create().startCommand(0, 1);
            assertPushed(service, port);
            MediaCodec encoder = ReflectionHelpers.getField(service.get(), "encoder");
            Thread drain = ReflectionHelpers.getField(service.get(), "encodeThread");
            service.withIntent(new Intent().setAction("nativeStop")).startCommand(0, 2);
            endOfStream(encoder, drain);
        } finally {
            // Removes the blocking file so later tests can create the folder again.
            folder.delete();
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void nativeStopWhileIdleDoesNothing() {
        listen("com.intent.action.screencast");
        Robolectric.buildService(ScreenRecordSaveFileAndPushService.class,
                new Intent().setAction("nativeStop")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Stopping with no cast running sends no screencast broadcast at all.
        assertNull(last("com.intent.action.screencast"));
    }

    private static byte[] pull(String url) throws Exception {
        URI uri = URI.create(url);
        // Connects to the URL's host and port with a plain socket and sends no request.
        try (Socket s = new Socket(uri.getHost(), uri.getPort()); InputStream in = s.getInputStream()) {
            s.setSoTimeout(5000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until end of stream, so the result is everything served before the server
            // closes the connection, bounded by the 5 s timeout.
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
            received.clear();
            // Starting the push starts a service. Robolectric only records that start, so the
            // recorded intent is taken from the app shadow and delivered by hand.
            ShareScreenUtils.startFilePushRTSPServer(app, file.getPath(), "test.vts");
            ServiceController<QuatatecLoacalFilePushService> service = Robolectric.buildService(
                    QuatatecLoacalFilePushService.class, shadowOf(MyApp.getInstance()).getNextStartedService())
                    .create().startCommand(0, 1);
            await(() -> last("com.intent.action.local.file.push.started") != null);
            String url = last("com.intent.action.local.file.push.started").getStringExtra("localPushRtspUrl");
            // The URL must use the loopback address and end with the name passed to the start.
            assertTrue(url, url.startsWith("rtsp://127.0.0.1:") && url.endsWith("/test.vts"));
            byte[] served = pull(url);
            byte[] bytes = Files.readAllBytes(file.toPath());
            // the flac goes out as its .wav sibling: a 44-byte WAV header, then the source's bytes
            int header = file == flac ? 44 : 0;
            assertEquals(bytes.length + header, served.length);
            assertArrayEquals(bytes, Arrays.copyOfRange(served, header, served.length));
            ShareScreenUtils.stopFilePush(app);
            // stopFilePush also records a service start, and delivering it makes the service
            // broadcast file_push_state 1.
            service.withIntent(shadowOf(MyApp.getInstance()).getNextStartedService()).startCommand(0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(1, last("com.intent.action.localfilepush").getIntExtra("file_push_state", -1));
        }
        // The WAV made for the flac is gone after the stop.
        assertFalse(new File(dir, "song.wav").exists());
    }

    @Test
    public void aFlacPushLeavesTheMainThreadFreeWhileItsWavIsMade() throws Exception {
        listen("com.intent.action.local.file.push.started");
        File dir = Files.createTempDirectory("push").toFile(), flac = new File(dir, "song.flac");
        // a source that is read as it comes, like a long transcode: it comes once the start has returned
        assertEquals(0, new ProcessBuilder("mkfifo", flac.getPath()).start().waitFor());
        CountDownLatch returned = new CountDownLatch(1);
        boolean[] inTime = new boolean[1];
        Thread source = new Thread(() -> {
            try {
                // The writer waits up to 3 s for the start to return. If the start read the pipe
                // on the calling thread, the wait would time out and inTime would stay false.
                inTime[0] = returned.await(3, TimeUnit.SECONDS);
                Files.write(flac.toPath(), "flac bytes".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        source.start();
        ShareScreenUtils.startFilePushRTSPServer(app, flac.getPath(), "test.vts");
        ServiceController<QuatatecLoacalFilePushService> service = Robolectric.buildService(
                QuatatecLoacalFilePushService.class, shadowOf(MyApp.getInstance()).getNextStartedService())
                .create().startCommand(0, 1);
        returned.countDown();
        source.join();
        assertTrue(inTime[0]);
        await(() -> last("com.intent.action.local.file.push.started") != null);
        // 44 header bytes plus the 10 bytes of "flac bytes".
        assertEquals(44 + 10, pull(last("com.intent.action.local.file.push.started").getStringExtra("localPushRtspUrl")).length);
        ShareScreenUtils.stopFilePush(app);
        service.withIntent(shadowOf(MyApp.getInstance()).getNextStartedService()).startCommand(0, 2);
        assertFalse(new File(dir, "song.wav").exists());
    }

    @Test
    public void aPausedSoftEncoderTakesNoFrame() throws Exception {
        LinkedTransferQueue<ImageReaderBuffer> frames = new LinkedTransferQueue<>();
        H264SoftEncodeThread encoder = new H264SoftEncodeThread(frames, null);
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        encoder.setListener(encoded::add);
        encoder.start();
        // Paused before any frame is queued, so the frame added next must stay in the queue.
        encoder.pause();
        frames.put(new ImageReaderBuffer(0, 1, new byte[16], 2, 2, 8, 4));
        Thread.sleep(300);
        // After 300 ms the frame is still queued, so the paused thread took none.
        assertEquals(1, frames.size());
        encoder.resumeEncoding();
        await(() -> !encoded.isEmpty());
        encoder.stopEncoding();
        // The thread is expected to have ended by the time stopEncoding returns.
        assertFalse(encoder.isAlive());
    }

    @Test
    public void startPlayHandsTheReceiversStreamToTheVideoListener() throws Exception {
        listen("REMOTE_CONTROL_RESPONSE");
        Receiver receiver = new Receiver(0, 0, "1234").start();
        SocketService socket = Host.connect(receiver.tcpPort());
        socket.sendData(new RemoteBean("remoteControl"));
        await(() -> last("REMOTE_CONTROL_RESPONSE") != null);
        // The receiver's reply comes back as a JSON string in responseSubCmd, and its "url" field
        // is the stream to play.
        String url = new JSONObject(last("REMOTE_CONTROL_RESPONSE").getStringExtra("responseSubCmd")).getString("url");

        ByteArrayOutputStream video = new ByteArrayOutputStream();
        RTSPClient.setVideoListener((bytes, len) -> {
            // The listener runs off the test thread, so writes and the size check both lock on
            // video.
            synchronized (video) { video.write(bytes, 0, len); }
        });
        // startPlay blocks while playing, so it runs on its own thread and returns only after
        // stopPlay.
        Thread player = new Thread(() -> RTSPClient.startPlay(url));
        player.start();
        await(() -> { synchronized (video) { return video.size() >= 14; } });
        RTSPClient.stopPlay();
        player.join(5000);
        assertFalse(player.isAlive());
        byte[] first = Arrays.copyOf(video.toByteArray(), 14);
        // The first 14 bytes the listener gets must equal these bytes exactly.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 0, 0, 0, 0, 0, 1, 0x65, 0, 1}, first);
        receiver.stop();
    }

    @Test
    public void watchdogBroadcastsOnceTheLastReceiverLeaves() throws Exception {
        listen("rtspClientDisconnetion");
        int port = freePort();
        StreamServerThread server = new StreamServerThread();
        // initCast must succeed before start, and the port comes from freePort.
        assertTrue(server.initCast(20, port, false));
        server.start();
        Socket receiver = new Socket("127.0.0.1", port);
        await(StreamerLibrary::rtspClientIsConnecting);
        new rtspClientConnectionCheckThread(app).start();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // While a receiver is attached, the watchdog sends no disconnection broadcast within 300
        // ms.
        assertNull(last("rtspClientDisconnetion"));
        receiver.close();
        // Closing the only receiver makes the watchdog broadcast rtspClientDisconnetion.
        await(() -> last("rtspClientDisconnetion") != null);
        server.stopCast();
        // stopCast must let the server thread end within 5 s.
        server.join(5000);
        assertFalse(server.isAlive());
    }
}
