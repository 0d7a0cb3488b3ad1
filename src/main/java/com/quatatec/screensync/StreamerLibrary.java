/*
 * Static JNI bridge to the native "streamer" library, which the static initializer loads the first
 * time the class is used. It declares native entry points for H.264, AAC and JPEG encoding, H.264
 * decoding, cast and file-push sessions, transcoding, playback and pixel-format conversion. Two
 * static listener fields are set from Java. onNativeCallBack forwards raw video data to the video
 * listener, and onNativeInfo logs text. Both are instance methods, so whoever calls them needs an
 * instance of this class.
 */
package com.quatatec.screensync;

import android.text.TextUtils;
import android.util.Log;

import com.quatatec.screensync.ctrl.RTSPClient;

public class StreamerLibrary {
    /**
     * Static, so one registration applies to all callers until it is replaced. Setting null turns
     * the matching callback into a no-op.
     */
    private static RTSPClient.RTSPInfoListener mInfoListener = null;
    private static RTSPClient.RTSPVideoListener mVideoListener = null;

    public static native void encodeJPEG(String path, int w, int h);
    public static native void encodeStop();
    public static native byte[] h264EncodeFrame(byte[] i420Frame);
    public static native int h264EncoderInit(int w, int h, int mode);
    public static native void h264EncoderInitBack();

    public static native byte[] h264DecodePacket(byte[] packet, int size);
    public static native void h264DecodeStop();
    public static native int h264DecoderInit(int videoWidth, int videoHeight, int surfaceWidth,int surfaceHeight);

    public static native byte[] aacEncodeFrame(byte[] buffer, int size);
    public static native int aacEncoderInit(int channel, int bitRate, int sampleRate, String outputPath);
    public static native void aacEncodeStop();
    public static native boolean rtspClientIsConnecting();
    public static native int JPEGencode(byte[] frame, int cameraId);




    public static native void castPushFrame(byte[] data, long seconds, long microseconds);
    public static native void castPushAudioFrame(byte[] data, long seconds, long microseconds);
    public static native boolean castInit(int frameRate, int port, boolean change_format);
    public static native void castStart();
    public static native void castStop();
    public static native boolean castIsRunning();

    public static native String filePusherInit(String filePath, String tag, String title);
    public static native boolean filePusherStart();
    public static native boolean filePusherStop();

    public static native String transcodeInt(String sourcePath);
    public static native void setTranscodeStatus(boolean status);
    public static native boolean transcodeStatus();
    public static native void updateCameraId(int id);
    public static native void setScreenFlag(boolean status);


    public static native int playStart(String url);
    public static native void playStop();

    public static native int RgbaToI420(int rotate, byte[] src, byte[] i420, int w, int h);
    public static native int NV12Rotate(int rotate, byte[] src, byte[] dst, int height, int width);
    public static native int NV21ToI420(int rotate, byte[] src, byte[] i420, int w, int h);

    static {
        // Runs once, at class initialization. If the library can't be found this throws
        // UnsatisfiedLinkError and no native method here can be used.
        System.loadLibrary("streamer");
    }

    public static void setRTSPInfoListener(RTSPClient.RTSPInfoListener listener) {
        mInfoListener = listener;
    }
    public static void setRTSPVideoListener(RTSPClient.RTSPVideoListener listener) {
        mVideoListener = listener;
    }
    //C调用java方法回调数据到本地
    public void onNativeCallBack(byte[] data,int dataSize) {
        // Frames that arrive before a video listener is registered are dropped.
        if (mVideoListener != null) {
            mVideoListener.onVideoFrame(data ,dataSize);
        }
    }
    public void onNativeInfo(String info) {
        // Null or empty messages are skipped, so nothing blank reaches the log.
        if(TextUtils.isEmpty(info)){
            return;
        }
        Log.d("StreamerLibrary", info);
    }
}
