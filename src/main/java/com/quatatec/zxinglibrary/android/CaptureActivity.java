/*
 * Scans a QR code with the camera. onCreate reads the options, using a default ZxingConfig when
 * none is passed, and registers for the preview surface. onResume opens the camera and onPause
 * releases it, while the surface callbacks record whether a surface exists. The preview starts
 * only when both a camera and a surface exist, so whichever comes last calls startPreview. Each
 * preview frame is decoded as it arrives. The first success returns its text with RESULT_OK; a
 * camera that cannot be opened ends the activity without setting a result.
 */
package com.quatatec.zxinglibrary.android;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quatatec.zxinglibrary.R;
import com.quatatec.zxinglibrary.bean.ZxingConfig;

import java.io.IOException;

/**
 * QR scanner: shows the camera preview and decodes its frames with ZXing. The first decoded text
 * is returned as the String extra "codedContent" with RESULT_OK. Options come in the extra
 * "zxingConfig" (ZxingConfig).
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * One reader serves every frame; the reset after each attempt clears what the last decode left
     * in it.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    /**
     * True between surfaceCreated and surfaceDestroyed. It tells onResume whether to start the
     * preview now or to leave that to surfaceCreated.
     */
    private boolean hasSurface;
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (config == null) {
            config = new ZxingConfig();
        }
        View bottomLayout = findViewById(R.id.bottomLayout);
        bottomLayout.setVisibility(config.isShowbottomLayout() ? View.VISIBLE : View.GONE);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // no camera or no CAMERA permission
            Log.e(TAG, "open camera failed", e);
            finish();
            return;
        }
        // Rotates only the shown preview for portrait; the bytes given to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before the camera is stopped and released. camera is then
            // set to null so that a later surfaceCreated finds no camera and startPreview returns
            // early.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    private void startPreview() {
        // No camera yet: onResume has not run, or its open failed.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "preview display", e);
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** Each preview frame (NV21) is decoded from its luminance plane; the first hit ends the scan. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // After the first hit, finish() is pending but frames may still arrive; isFinishing keeps
        // them from setting a second result.
        if (data == null || isFinishing()) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // An NV21 frame begins with its width * height luminance bytes, so the crop covers the
        // whole frame, unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code found in this frame; the next frame is tried.
            return;
        } finally {
            // Runs on both paths, so each frame starts from a fresh reader state.
            reader.reset();
        }
        Intent intent = new Intent();
        intent.putExtra("codedContent", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
