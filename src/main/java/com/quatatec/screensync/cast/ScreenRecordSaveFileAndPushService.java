/*
 * Runs a foreground screen-cast service in which a MediaProjection virtual display renders
 * straight into a hardware AVC encoder's input surface. A ScreenSaveFileThread drains that encoder
 * and calls back onEncodedFrame with each encoded buffer, which is pushed to a StreamServerThread
 * with a wall-clock timestamp. Start intents carry capture size, frame rate, bit rate, key-frame
 * interval, port and the projection grant, and a "nativeStop" intent tears the cast down. Two
 * receivers act on the running encoder: a local quality broadcast retunes its bit rate, and a
 * configuration change that flips orientation rebuilds it at the swapped size. Each start or stop
 * is announced by a local "com.intent.action.screencast" broadcast carrying state 0 or 1.
 */
package com.quatatec.screensync.cast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Captures the screen straight into a MediaCodec input surface. Frames never pass through an
 * ImageReader. Each encoded buffer is pushed to the cast server and saved to an MP4 by
 * ScreenSaveFileThread.
 */
public class ScreenRecordSaveFileAndPushService extends Service implements VideoEncodeThread.EncoderListener {
    private int width;
    private int height;
    /**
     * Density from the app resources, used when the virtual display is resized; screenDensity,
     * read from the real display metrics, is used when the display is first created.
     */
    public int densityDpi;
    private int frameRate;
    private int rtspPort;
    private int bitRate;
    /** The bitRate extra, the "流畅" rate; "省流" takes half of it and "高清" twice it. */
    private int startBitRate;

    private MediaProjection mediaProjection;
    private MediaCodec encoder;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private ScreenSaveFileThread encodeThread;
    private int iFrameInterval;

    private StreamServerThread streamServer;
    private int screenDensity;
    /**
     * True while the encoder runs at the swapped size (height x width); being static it is shared
     * by every instance, and startProjection resets it on each start.
     */
    public static boolean rotated;
    /** The screen orientation the encoder size was last set for. */
    private int orientation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        registerReceiver(rotationReceiver, filter);
        densityDpi = this.getResources().getDisplayMetrics().densityDpi;
        IntentFilter qualityFilter = new IntentFilter("省流");
        qualityFilter.addAction("流畅");
        qualityFilter.addAction("高清");
        LocalBroadcastManager.getInstance(this).registerReceiver(qualityReceiver, qualityFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(rotationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(qualityReceiver);
    }

    /**
     * MainActivity's quality choice: sets the encoder's bit rate now and for a reconfigured encoder.
     */
    private BroadcastReceiver qualityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String quality = intent.getAction();
            // With the default start rate of 8*1000*1024 = 8,192,000, "省流" gives 4,096,000 and
            // "高清" gives 16,384,000, while "流畅" keeps the start rate; the field also feeds the
            // next reconfigureEncoder.
            bitRate = "省流".equals(quality) ? startBitRate / 2
                    : "高清".equals(quality) ? startBitRate * 2 : startBitRate;
            // Before a start there is no encoder, so only the stored rate changes; a running codec
            // takes the new rate through setParameters without being restarted.
            if (encoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
                encoder.setParameters(params);
            }
        }
    };

    /**
     * A configuration change that turns the screen to the other orientation swaps width and
     * height; other changes (locale, font scale, theme) leave the encoder as it is.
     */
    private BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d("ScreenRough", "Screen Rotation");
            int now = getResources().getConfiguration().orientation;
            if (now == orientation) {
                return;
            }
            orientation = now;
            if (virtualDisplay != null && encoder != null) {
                // The first turn after a start swaps to height x width (720x1280 becomes 1280x720
                // with the defaults), and the next turn returns to width x height, so the width
                // and height fields themselves never change.
                if (!rotated) {
                    reconfigureEncoder(height, width);
                    rotated = true;
                } else {
                    reconfigureEncoder(width, height);
                    rotated = false;
                }
            } else {
                Log.e("ScreenRough", " OnReceive() display == null or encoder == null");
            }
        }
    };

    @TargetApi(21)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Notification notification = intent.getParcelableExtra("notification");
            if (notification != null) {
                // The service goes to the foreground only when the caller passes a notification.
                startForeground(1, notification);
            }
            // The extras are read on every non-null intent, a stop too, and startBitRate follows
            // the new bit rate, so an earlier quality choice no longer applies.
            frameRate = intent.getIntExtra("frameRate", 20);
            rtspPort = intent.getIntExtra("rtspPort", 8554);
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1280);
            bitRate = intent.getIntExtra("bitRate", 8*1000*1024);
            startBitRate = bitRate;
            iFrameInterval = intent.getIntExtra("i_frame", 1);
        }
        DisplayMetrics metrics = new DisplayMetrics();

        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        screenDensity = metrics.densityDpi;
        if (intent != null) {
            // The stop only acts when an encoder exists, so a stop with nothing running changes
            // nothing and sends no state.
            if (intent.getAction() != null && intent.getAction().equals("nativeStop")) {
                if (encoder != null) {
                    encodeThread.requestStop();
                    mediaProjection.stop();
                    virtualDisplay.release();
                    streamServer.stopCast();
                    streamServer = null;
                    // the drain thread stops and releases the encoder
                    encoder = null;
                    // Stopping itself ends the service, and onDestroy then unregisters both
                    // receivers.
                    stopService(new Intent(this, ScreenRecordSaveFileAndPushService.class));
                    sendState(1);
                }
            } else {
                // A start while casting first ends the running cast, as a stop does.
                if (encoder != null && virtualDisplay != null) {
                    encodeThread.requestStop();
                    mediaProjection.stop();
                    virtualDisplay.release();
                    streamServer.stopCast();
                }
                try {
                    // If initCast fails, no projection starts and no state is sent, but the new,
                    // unstarted server object stays in the field.
                    streamServer = new StreamServerThread();
                    if (streamServer.initCast(frameRate, rtspPort, false)) {
                        streamServer.start();
                        // resultCode and data are the projection grant passed by the caller, which
                        // getMediaProjection needs.
                        startProjection(intent.getIntExtra("resultCode", 0),
                                intent.getParcelableExtra("data"));
                        sendState(0);
                    } else {
                        Log.e("ScreenRecordServiceRoug", "create transport error!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ScreenRecordServiceRoug", "create transport Exception!");
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent; that path only
        // refreshes screenDensity and starts nothing.
        return START_STICKY;
    }

    /**
     * Local broadcast of the cast state: 0 after a successful start, 1 after a stop.
     */
    private void sendState(int status) {
        Intent intent = new Intent("com.intent.action.screencast");
        intent.putExtra("state", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Rebuilds the encoder at a new size on the same virtual display: the old drain thread is
     * flagged to stop and release its codec, a new codec with its own input surface is made, and
     * the display is resized onto that surface.
     */
    private void reconfigureEncoder(int width, int height) {
        encodeThread.requestStop();
        // With the field cleared here, the check below takes the else branch, so each rotation
        // creates a new codec and input surface.
        encoder = null;
        MediaFormat formatVideo = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        formatVideo.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        formatVideo.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        formatVideo.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        formatVideo.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        if(encoder != null) {
            encoder.stop();
            encoder.configure(formatVideo, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }else {
            try {
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(formatVideo, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurface = encoder.createInputSurface();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        virtualDisplay.resize(width, height, densityDpi);
        virtualDisplay.setSurface(inputSurface);
        // Timeout for dequeueOutputBuffer in microseconds, one frame period: 1000000 / 20 = 50000
        // at the default frame rate.
        encodeThread = new ScreenSaveFileThread(encoder, 1000000 / frameRate);
        encodeThread.setEncoderListener(this);
        // The codec is started before the thread, since dequeueOutputBuffer on an unstarted codec
        // throws.
        encoder.start();
        encodeThread.start();
    }

    @TargetApi(21)
    private void startProjection(int resultCode, Intent data) throws IOException {
        MediaFormat formatVideo = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        formatVideo.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        formatVideo.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        formatVideo.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        formatVideo.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // MediaCodec requires createInputSurface after configure and before start; the virtual
        // display then renders into this surface.
        encoder.configure(formatVideo, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, data);
        virtualDisplay = mediaProjection.createVirtualDisplay("mirror", width, height, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, inputSurface, null, null);
        // Resets the rotation flag and the orientation baseline, so the receiver measures turns
        // from the orientation at capture start.
        rotated = false;
        orientation = getResources().getConfiguration().orientation;
        encodeThread = new ScreenSaveFileThread(encoder, 1000000 / frameRate);
        encodeThread.setEncoderListener(this);
        encoder.start();
        encodeThread.start();
    }

    @Override
    public void onEncodedFrame(byte[] data) {
        if (streamServer != null) {
            // Wall-clock time is split into whole seconds and the microsecond remainder: 1500 ms
            // becomes 1500000 us, pushed as 1 s and 500000 us.
            streamServer.pushVideoFrame(data, System.currentTimeMillis() * 1000 / 1000000,
                    System.currentTimeMillis() * 1000 % 1000000);
        }
    }
}
