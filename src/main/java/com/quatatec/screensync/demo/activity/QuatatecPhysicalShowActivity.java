/*
 * Streams the camera and microphone live. initData starts the cast server first. It then starts
 * one video encoder thread, fed from the camera's frame queue, and one audio encoder thread, fed
 * from an AudioRecord. The same stored flag picks native or MediaCodec encoding for both. Encoded
 * frames come back through the four listener callbacks, which push them into the server. The
 * receiver is sent the stream URL once the socket service binds. onDestroy tears down in the order
 * camera, encoders, recorder, server.
 */
package com.quatatec.screensync.demo.activity;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.cast.AudioCaptureAndEncodeThread;
import com.quatatec.screensync.cast.AudioCaptureAndHWEncodeThread;
import com.quatatec.screensync.cast.CameraHWEncodeThread;
import com.quatatec.screensync.cast.CameraSoftEncodeThread;
import com.quatatec.screensync.cast.StreamServerThread;
import com.quatatec.screensync.demo.Constants.Constants;
import com.quatatec.screensync.demo.PhysicalShow.AudioCapture;
import com.quatatec.screensync.demo.PhysicalShow.QuatatecCamera;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.socket.bean.MobileBoothBean;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import java.io.File;

/**
 * 实物展台: the camera preview and the microphone are encoded and pushed to the native cast server,
 * and the receiver is told with MobileBoothBean where to pull them. The "SoftCode" setting picks
 * the native encoders, otherwise MediaCodec is used, as for the screen cast.
 */
public class QuatatecPhysicalShowActivity extends BaseActivity implements
        CameraHWEncodeThread.CameraH264HWEncoderListener,
        CameraSoftEncodeThread.CameraH264SoftEncoderListener,
        AudioCaptureAndHWEncodeThread.AudioAACHWEncoderListener,
        AudioCaptureAndEncodeThread.AudioAACSoftEncoderListener {
    private static final String TAG = "PhysicalShow";
    // The camera's preview buffer holds one 1280x720 NV21 frame.
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    /**
     * Used both as the cast server's frame rate and as the H.264 encoder's KEY_FRAME_RATE, so the
     * two stay in step.
     */
    private static final int FRAME_RATE = 20;
    /**
     * The port the cast server listens on and the one written into the URL sent to the receiver;
     * the two must match.
     */
    private static final int RTSP_PORT = 8554;

    private SurfaceView surfaceView;
    private View switchCameraButton;
    private View captureButton;
    private View stopButton;

    private QuatatecCamera quatatecCamera;
    private StreamServerThread streamServer;
    private CameraHWEncodeThread videoHWEncodeThread;
    private CameraSoftEncodeThread videoSoftEncodeThread;
    private AudioCapture audioCapture;
    private AudioCaptureAndHWEncodeThread audioHWEncodeThread;
    private AudioCaptureAndEncodeThread audioSoftEncodeThread;
    /**
     * Only ever 0 or 1; each switch click flips it and hands the new id to the camera.
     */
    private int cameraId = 0;

    @Override
    protected void initLayout(Bundle b) {
        setContentView(R.layout.activity_physical_show);
    }

    @Override
    protected void initView() {
        surfaceView = findViewById(R.id.sv_physical_show);
        switchCameraButton = findViewById(R.id.bt_physical_show_switch);
        captureButton = findViewById(R.id.bt_physical_show_capture);
        stopButton = findViewById(R.id.bt_physical_show_stop);
    }

    @Override
    protected void initListener() {
        setOnClickListeners(this, switchCameraButton, captureButton, stopButton);
    }

    @Override
    protected void initData() {
        super.initData();
        // Read once: the same flag picks both the video and the audio encoder, so the two are
        // always of the same kind.
        boolean softCode = SharedPreUtils.getInstance().getBoolean("SoftCode", false);
        quatatecCamera = new QuatatecCamera(new File(Constants.photosDir));
        // Binding happens before the server setup, so it still runs when initCast fails and the
        // method returns early.
        quatatecCamera.bindSurface(surfaceView, cameraId);
        streamServer = new StreamServerThread();
        // On failure no encoder or recorder is created; onDestroy copes because it null-checks
        // each of them, while streamServer itself is already set.
        if (!streamServer.initCast(FRAME_RATE, RTSP_PORT, false)) {
            Log.e(TAG, "create transport error!");
            return;
        }
        streamServer.start();
        // Video setup has its own try, so a codec error here still lets the audio setup below run.
        try {
            if (softCode) {
                quatatecCamera.initEncoder(WIDTH, HEIGHT);
                videoSoftEncodeThread = new CameraSoftEncodeThread(quatatecCamera.getFrameQueue(), getExternalFilesDir(null));
                videoSoftEncodeThread.setListener(this);
                videoSoftEncodeThread.start();
            } else {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
                // The encoder is given the camera's 1280x720 size and a semi-planar 4:2:0 layout,
                // matching the frames in the preview buffer.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                // KEY_I_FRAME_INTERVAL is in seconds: at 20 fps this asks for a key frame every 20
                // frames.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The codec is started before the thread is built, so the thread receives a
                // running codec.
                encoder.start();
                videoHWEncodeThread = new CameraHWEncodeThread(quatatecCamera.getFrameQueue(), encoder, getExternalFilesDir(null), WIDTH, HEIGHT);
                videoHWEncodeThread.setListener(this);
                videoHWEncodeThread.start();
            }
            // Reached only once an encoder thread has started; an exception above skips it,
            // leaving transfer off.
            quatatecCamera.setTransferEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            audioCapture = new AudioCapture();
            audioCapture.prepareRecorder();
            AudioRecord recorder = audioCapture.getRecorder();
            if (softCode) {
                // Uses the recorder's actual sample rate, as the MediaCodec branch does, so
                // encoding matches the capture.
                StreamerLibrary.aacEncoderInit(1, 64000, recorder.getSampleRate(), getExternalFilesDir(null) + "/camera.aac");
                audioSoftEncodeThread = new AudioCaptureAndEncodeThread(recorder, audioCapture.getBufferSize());
                audioSoftEncodeThread.setListener(this);
            } else {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, recorder.getSampleRate(), 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                // Sized to the recorder's buffer, so one captured chunk fits into a codec input
                // buffer.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioCapture.getBufferSize());
                MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                audioHWEncodeThread = new AudioCaptureAndHWEncodeThread(recorder, encoder, audioCapture.getBufferSize());
                audioHWEncodeThread.setListener(this);
            }
            // Recording starts before either encode thread starts, so the thread that reads the
            // recorder finds it already capturing.
            audioCapture.startRecording();
            if (softCode) {
                audioSoftEncodeThread.start();
            } else {
                audioHWEncodeThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceBound() {
        // The cast server serves the same URL as the screen cast; the receiver pulls it.
        socketService.sendData(new MobileBoothBean("mobileBooth",
                "rtsp://" + CommonUtils.getWifiAddr() + ":" + RTSP_PORT + "/screen"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_physical_show_switch:
                cameraId = cameraId == 0 ? 1 : 0;
                quatatecCamera.switchCamera(cameraId);
                break;
            case R.id.bt_physical_show_capture:
                // mkdirs creates the directory only if it is absent. The file name is appended
                // directly, so photosDir needs a trailing separator.
                new File(Constants.photosDir).mkdirs();
                quatatecCamera.captureJpeg(Constants.photosDir + System.currentTimeMillis() + ".jpg");
                break;
            case R.id.bt_physical_show_stop:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // quatatecCamera is set first in initData, so it is non-null here even if the cast setup
        // returned early.
        quatatecCamera.release();
        // Only one thread of each pair exists, chosen by the soft flag, and either may be absent
        // if its setup threw; hence every null check.
        if (videoHWEncodeThread != null) {
            videoHWEncodeThread.stopEncoding();
        }
        if (videoSoftEncodeThread != null) {
            videoSoftEncodeThread.stopEncoding();
        }
        if (audioHWEncodeThread != null) {
            audioHWEncodeThread.stopEncoding();
        }
        if (audioSoftEncodeThread != null) {
            audioSoftEncodeThread.stopEncoding();
        }
        if (audioCapture != null) {
            audioCapture.releaseRecorder();
        }
        // Stopped last, after every producer that pushes frames into it.
        streamServer.stopCast();
        super.onDestroy();
    }

    /**
     * MediaCodec path: the timestamps come from the encoder thread and pass through unchanged.
     */
    @Override
    public void onEncodedVideoFrame(byte[] frame, long pts, long dts) {
        streamServer.pushVideoFrame(frame, pts, dts);
    }

    @Override
    public void onEncodedVideoFrame(byte[] frame) {
        // The native path gives no timestamps, so the wall clock in microseconds is split.
        // Dividing by 1,000,000 gives whole seconds as pts, and the remainder gives the
        // microseconds within that second as dts. For example, 5,250 ms becomes 5,250,000 µs, so
        // pts 5 and dts 250,000.
        streamServer.pushVideoFrame(frame, System.currentTimeMillis() * 1000 / 1000000,
                System.currentTimeMillis() * 1000 % 1000000);
    }

    @Override
    public void onEncodedFrame(byte[] frame, long pts, long dts) {
        // Same pass-through as for video.
        streamServer.pushAudioFrame(frame, pts, dts);
    }

    @Override
    public void onEncodedFrame(byte[] frame) {
        // Same clock split as for native video frames, so both streams are stamped on one clock.
        streamServer.pushAudioFrame(frame, System.currentTimeMillis() * 1000 / 1000000,
                System.currentTimeMillis() * 1000 % 1000000);
    }
}
