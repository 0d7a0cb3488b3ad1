/*
 * Tests that CaptureActivity, started with a config that hides the bottom layout, opens the camera
 * once its preview surface exists. It keeps scanning a blank frame and finishes with RESULT_OK and
 * the decoded text under codedContent once a frame holds a QR code. Robolectric's shadow camera
 * delivers the frames, and frame builds them as NV21 data sized from the camera's preview size.
 */
package com.quatatec.zxinglibrary.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatatec.screensync.demo.Host;
import com.quatatec.zxinglibrary.R;
import com.quatatec.zxinglibrary.bean.ZxingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/** The scanner decodes a camera preview frame that holds a QR code and returns its text. */
@RunWith(Host.Runner.class)
public class CaptureActivityTest {

    @Test
    public void aFrameWithAQrCodeIsReturnedAsCodedContent() throws Exception {
        ZxingConfig config = new ZxingConfig();
        config.setShowbottomLayout(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("zxingConfig", config);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.bottomLayout).getVisibility());

        // the device creates the preview surface
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = shadowOf(activity.camera);
        assertTrue(camera.isPreviewing());
        Camera.Size size = activity.camera.getParameters().getPreviewSize();

        // An all-zero frame of width × height × 3/2 bytes contains no code, so the activity keeps
        // running.
        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue(!activity.isFinishing());

        String code = "a%b%127.0.0.1%7690%1234%Receiver";
        camera.invokePreviewCallback(frame(code, size.width, size.height));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(code, shadowOf(activity).getResultIntent().getStringExtra("codedContent"));
    }

    /** An NV21 frame: white, with the QR code's modules black in the luminance plane. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // This leaves a 10 px border on each side. For example, a 640 by 480 preview gives side
        // 460, with the code filling rows and columns 10 through 469.
        int side = Math.min(width, height) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The luminance plane is width × height bytes, and the interleaved chroma that follows is
        // half that size.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        // A chroma value of 128 is neutral, so the frame is plain grey-scale.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    // Each dark module is shifted by 10 px in both directions to match the border.
                    nv21[(y + 10) * width + x + 10] = 0;
                }
            }
        }
        return nv21;
    }
}
