/*
 * Tests QuatatecPhysicalShowActivity, which casts the camera and microphone, under Robolectric
 * against a Receiver. setUp registers two cameras, pass-through video and audio encoders with the
 * video one recording each input frame, a microphone source that paces its reads in real time and
 * adds up the most they can add to the cast, and a listener for MOBILE_BOOTH_RESPONSE broadcasts.
 * open builds the activity and fires the surface callbacks by hand so the camera starts, and feed
 * pushes one NV21 preview frame. The tests check the mobileBooth request, the frame bytes at the
 * encoder, camera switching and stills, the order of frame hand-off and buffer return, and the
 * byte count the receiver reports when a cast ends.
 */
package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.demo.Constants.Constants;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.PhysicalShow.QuatatecCamera;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.atomic.AtomicLong;

import receiver.Receiver;

/** The document camera against the stand-in receiver: camera and microphone from the shadows. */
@RunWith(Host.Runner.class)
public class QuatatecPhysicalShowActivityTest {
    /**
     * A 4:2:0 frame of 1280x720: 921600 luma bytes plus half as much chroma, 1382400 bytes in all.
     */
    private static final int FRAME = 1280 * 720 * 3 / 2;
    /**
     * Expected as the mobileBooth message and inside the receiver's cast-ended log line.
     */
    private static final String URL = "rtsp://127.0.0.1:8554/screen";
    private Receiver receiver;
    /**
     * Filled by the broadcast callback and read in await lambdas, hence a copy-on-write list.
     */
    private final List<Intent> replies = new CopyOnWriteArrayList<>();
    /** At most what the microphone added to the cast: each read, as ADTS packets of up to 8184 bytes. */
    private final AtomicLong mic = new AtomicLong();
    /** What reached the hardware video encoder, a frame each. */
    private final List<byte[]> encoded = new CopyOnWriteArrayList<>();
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<QuatatecPhysicalShowActivity> controller;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver(0, 0, "1234").start();
        Host.wifiOnLoopback();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The facing value equals the id: 0 is back-facing and 1 front-facing.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // pass-through codecs; the microphone gives ones in real time (48 kHz, 16 bit: 96 bytes a ms)
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
            // The frame is copied from a duplicate so the input buffer's position is left alone
            // for out.put(in), which then passes the same bytes through.
            byte[] frame = new byte[in.remaining()];
            in.duplicate().get(frame);
            encoded.add(frame);
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces reads at 96 bytes a millisecond: a 4096-byte read sleeps 4096 / 96 =
                    // 42 ms.
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills the requested range with 1s; an interrupted read returns 0 bytes instead.
                Arrays.fill(data, offset, offset + size, (byte) 1);
                // Adds the read plus a 7-byte header for each packet of up to 8184 bytes: 4096
                // bytes count as 4096 + 7 × (0 + 1) = 4103. An exact multiple of 8184 counts one
                // header more, so the total is an upper bound.
                mic.addAndGet(size + 7 * (size / 8184 + 1));
                return size;
            }
        });
        // Connected only after the shadows are set up.
        Host.connect(receiver.tcpPort());
        LocalBroadcastManager.getInstance(MyApp.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("MOBILE_BOOTH_RESPONSE"));
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void startCastsTheCameraAndStopEndsIt() throws Exception {
        QuatatecPhysicalShowActivity activity = open();
        assertEquals(URL, new JSONObject(receiver.await("mobileBooth", 5000)).getString("message"));
        // Waits for the reply and for the RTSP client to be connecting before the camera is fed.
        await(() -> !replies.isEmpty() && StreamerLibrary.rtspClientIsConnecting());
        // The reply carries responseSubCmd as bytes rather than a string.
        assertEquals("{ok}", new String(replies.get(0).getByteArrayExtra("responseSubCmd")));

        Camera camera = camera(activity);
        feed(camera);
        // the camera's NV21 frame reaches the encoder as NV12: luma as it is, each V/U pair as U/V
        byte[] nv21 = nv21(), nv12 = nv21.clone();
        // The loop starts at the first chroma byte, 1280 × 720 = 921600, where the frame holds
        // 921600 % 251 = 179 and then 180; NV12 holds them as 180, 179.
        for (int i = 1280 * 720; i < FRAME; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        // The encoder records frames asynchronously, so the first one is awaited before it is
        // compared.
        await(() -> !encoded.isEmpty());
        assertArrayEquals(nv12, encoded.get(0));

        activity.findViewById(R.id.bt_physical_show_stop).performClick();
        assertTrue(activity.isFinishing());
        // After destroy the camera must be released, the cast stopped, and the receiver must
        // report the pulled bytes.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(StreamerLibrary.castIsRunning());
        assertPulledAWholeFrame(FRAME);
    }

    @Test
    public void switchCameraAndCaptureWithTheSoftEncoder() throws Exception {
        // The SoftCode preference selects the soft encoder for this activity.
        SharedPreUtils.getInstance().putBoolean("SoftCode", true);
        QuatatecPhysicalShowActivity activity = open();
        Camera back = camera(activity);

        // Cleared so that only the ids opened by the switch are recorded.
        Host.CameraIds.ids.clear();
        activity.findViewById(R.id.bt_physical_show_switch).performClick();
        Camera front = camera(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Arrays.asList(1), Host.CameraIds.ids);   // the native camera id
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(front).isPreviewing());
        // The new camera gets one callback buffer when its preview starts.
        assertEquals(1, shadowOf(front).getAddedCallbackBuffers().size());

        // Cleared so that only the still's requested size is recorded.
        Host.JpegSizes.sizes.clear();
        activity.findViewById(R.id.bt_physical_show_capture).performClick();
        assertEquals(Arrays.asList("640x480"), Host.JpegSizes.sizes);   // the shadow camera has no 1280x720
        await(StreamerLibrary::rtspClientIsConnecting);
        feed(front);
        // Exactly one still is written, and its length is one raw frame.
        File[] stills = new File(Constants.photosDir).listFiles();
        assertEquals(1, stills.length);
        assertEquals(FRAME, stills[0].length());
        controller.pause().stop().destroy();
        assertPulledAWholeFrame(FRAME + 4);   // behind the soft encoder's start code
    }

    @Test
    public void aFrameIsHandedOnBeforeItsBufferGoesBack() throws Exception {
        QuatatecPhysicalShowActivity activity = open();
        Camera camera = camera(activity);
        List<Integer> buffersAtHandoff = new ArrayList<>();
        List<byte[]> handedOn = new ArrayList<>();
        // Swaps in a queue whose transfer returns at once: it notes how many callback buffers the
        // camera holds at that moment and keeps the frame, so nothing reaches the encoder.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "quatatecCamera"), "frameQueue",
                new LinkedTransferQueue<byte[]>() {
                    @Override
                    public void transfer(byte[] frame) {
                        buffersAtHandoff.add(shadowOf(camera).getAddedCallbackBuffers().size());
                        handedOn.add(frame);
                    }
                });
        // A single preview frame goes through the callback.
        shadowOf(camera).invokePreviewCallback(nv21());
        controller.pause().stop().destroy();
        // One buffer at hand-off and two after, so the buffer goes back to the camera only after
        // transfer.
        assertEquals(Arrays.asList(1), buffersAtHandoff);
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        // the camera writes its next frame into the buffer it got back, while the encoder still reads its frame
        Arrays.fill(shadowOf(camera).getAddedCallbackBuffers().get(1), (byte) 0);
        // Holds only if the handed-on array is not the buffer that was just returned and
        // overwritten.
        assertArrayEquals(nv21(), handedOn.get(0));
    }

    /** A camera that another client holds: opening it gives null, and nothing else is done with it. */
    @Test
    public void aCameraThatCannotBeOpenedIsLeftAlone() {
        // An array so the anonymous subclass reads a flag the test changes between steps.
        boolean[] busy = {true};
        QuatatecCamera quatatecCamera = new QuatatecCamera(null) {
            @Override
            public Camera openCamera() {
                return busy[0] ? null : super.openCamera();
            }
        };
        SurfaceView view = new SurfaceView(Robolectric.setupActivity(Activity.class));
        // First pass with the camera busy: openCamera gives null, and the surface callbacks must
        // not throw.
        quatatecCamera.bindSurface(view, 0);
        quatatecCamera.surfaceCreated(view.getHolder());
        quatatecCamera.surfaceChanged(view.getHolder(), 0, 1280, 720);
        // Now free, the same callbacks open camera 0, which is read from the private field below.
        busy[0] = false;
        quatatecCamera.surfaceCreated(view.getHolder());
        quatatecCamera.surfaceChanged(view.getHolder(), 0, 1280, 720);
        Camera back = ReflectionHelpers.getField(quatatecCamera, "camera");
        busy[0] = true;
        // Busy again: the switch releases the old camera and leaves the field null instead of
        // keeping it.
        quatatecCamera.switchCamera(1);
        assertTrue(shadowOf(back).isReleased());
        assertNull(ReflectionHelpers.getField(quatatecCamera, "camera"));
    }

    private QuatatecPhysicalShowActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(QuatatecPhysicalShowActivity.class).setup();
        QuatatecPhysicalShowActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView view = activity.findViewById(R.id.sv_physical_show);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates a copy of the callback list, so a callback that registers or removes itself
        // during the calls does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
        return activity;
    }

    /**
     * Reads the private camera through the activity's quatatecCamera field and fails if none is
     * open.
     */
    private static Camera camera(QuatatecPhysicalShowActivity activity) {
        Object quatatecCamera = ReflectionHelpers.getField(activity, "quatatecCamera");
        Camera camera = ReflectionHelpers.getField(quatatecCamera, "camera");
        assertNotNull(camera);
        return camera;
    }

    /** One preview frame: the encoder thread takes it, and it is pushed once the encoder has it. */
    private static void feed(Camera camera) {
        shadowOf(camera).invokePreviewCallback(nv21());
    }

    /** A camera frame of our own: each byte unlike its neighbours. */
    private static byte[] nv21() {
        byte[] frame = new byte[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // Values step by 1 modulo 251, which is below 256, so any two neighbouring bytes
            // differ and a swapped chroma pair shows up.
            frame[i] = (byte) (i % 251);
        }
        return frame;
    }

    /** Bytes the receiver read from the cast once it ended, or -1 while it runs. */
    private long pulled() {
        // Takes the first cast-ended line and parses the number between the prefix and " bytes".
        for (String line : receiver.log()) {
            String head = "cast " + URL + " ended after ";
            if (line.startsWith(head)) {
                return Long.parseLong(line.substring(head.length(), line.indexOf(" bytes")));
            }
        }
        return -1;
    }

    /**
     * The receiver's pull ends with the cast, with at least one whole video frame of this size in it:
     * castPushFrame sends each frame whole, and the microphone added less than a frame.
     */
    private void assertPulledAWholeFrame(int frame) throws Exception {
        // The failure message gives the pulled count and the microphone bound, for a mismatch.
        await(() -> pulled() >= 0);
        assertTrue("pulled " + pulled() + ", microphone at most " + mic, pulled() >= frame && mic.get() < frame);
    }

}
