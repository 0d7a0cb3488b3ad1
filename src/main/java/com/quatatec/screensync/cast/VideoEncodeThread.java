/*
 * Drains encoded output from a MediaCodec on its own thread, copies each output buffer into a byte
 * array and passes it to an EncoderListener. The loop ends when a buffer flagged end of stream is
 * dequeued or after stopEncoding; only the stop path also stops and releases the codec. A timer
 * resets the byte count each second and logs it when it was under 1024.
 */
package com.quatatec.screensync.cast;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoEncodeThread extends Thread {
    private MediaCodec codec;
    private int timeoutUs;
    private EncoderListener listener = null;

    /**
     * Volatile so that the flag set by stopEncoding from another thread is seen by the loop.
     */
    private volatile boolean stopRequested = false;

    private long bytesSent = 0;
    private Timer statsTimer = new Timer();
    /**
     * Runs on the Timer's own thread every second, starting one second after run begins, and reads
     * and clears bytesSent.
     */
    private TimerTask statsTask = new TimerTask() {
        @Override
        public void run() {
            if (bytesSent < 1024)
                Log.e("VideoEncodeThread", "send: "+bytesSent+" B/s ---------");
            bytesSent = 0;
        }
    };

    public VideoEncodeThread(MediaCodec codec, int timeoutUs) {
        this.codec = codec;
        this.timeoutUs = timeoutUs;
    }

    @Override
    public void run() {
        statsTimer.schedule(statsTask, 1000, 1000);

        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        while ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            // On stop request, release the codec and leave; end of stream leaves without releasing
            if (stopRequested) {
                codec.stop();
                codec.release();
                statsTimer.cancel();
                break;
            }
            try {
                // Waits up to timeoutUs microseconds for an output buffer.
                int index = codec.dequeueOutputBuffer(bi, timeoutUs);
                // Neither code carries data, so continue goes back to re-check the stop flag and
                // the end-of-stream flag.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER
                        || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }

                if ((bi.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    Log.i("VideoEncodeThread", "BUFFER_FLAG_KEY_FRAME");
                }

                ByteBuffer outBuffer = codec.getOutputBuffer(index);
                // Position and limit frame exactly bi.size bytes starting at bi.offset; for
                // example, offset 0 and size 4096 copy bytes 0 to 4095.
                outBuffer.position(bi.offset);
                outBuffer.limit(bi.offset+bi.size);
                byte[] data = new byte[bi.size];
                outBuffer.get(data, 0, bi.size);
                bytesSent += bi.size;
                // The listener is called on this thread, so it must be set before the thread
                // starts.
                listener.onEncodedFrame(data);
                // The buffer goes back to the codec only after its bytes are copied; false means
                // nothing is rendered.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEncoderListener(EncoderListener listener) {
        this.listener = listener;
    }

    public void stopEncoding() {
        stopRequested = true;
    }

    public interface EncoderListener {
        public void onEncodedFrame(byte[] buffer);
    }
}
