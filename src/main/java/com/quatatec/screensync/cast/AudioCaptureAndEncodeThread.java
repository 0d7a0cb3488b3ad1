/*
 * Reads PCM from a given AudioRecord into one reused buffer and passes each successful read to the
 * native AAC encoder. Every non-empty encoded frame goes to the listener, which must be set before
 * start because it is called without a null check. The loop runs until stopEncoding sets the
 * volatile flag. stopEncoding then joins the thread, so the native encoder is stopped only after
 * the last encode call has returned.
 */
package com.quatatec.screensync.cast;

import android.media.AudioRecord;
import android.util.Log;

import com.quatatec.screensync.StreamerLibrary;

public class AudioCaptureAndEncodeThread extends Thread {

    private AudioRecord audioRecord;
    private int bufferSize;

    private volatile boolean stopped = false;
    private byte[] buffer;

    public void setListener(AudioAACSoftEncoderListener listener){
        this.listener = listener;
    }
    private AudioCaptureAndEncodeThread.AudioAACSoftEncoderListener listener;

    public interface AudioAACSoftEncoderListener{
        void onEncodedFrame(byte[] frame);
    }

    public AudioCaptureAndEncodeThread(AudioRecord audioRecord, int bufferSize){
        this.audioRecord = audioRecord;
        this.bufferSize = bufferSize;
        Log.d("AudioCAndEThread", " bufferSize: " + this.bufferSize);
        // One buffer is reused for every read; only the first readSize bytes are encoded.
        buffer = new byte[this.bufferSize];
    }

    @Override
    public void run(){
        // A stop requested before the thread starts makes run return at once.
        if (stopped) {
            return;
        }

        while (!stopped) {
            // With no recorder the loop waits in 10 ms steps instead of exiting.
            if (audioRecord == null) {
                try {
                    Log.e("AudioCAndEThread", "audioRecord == null");
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Blocking read of up to bufferSize bytes. A zero or negative result, which is an
            // AudioRecord error code, is only logged, and the loop reads again.
            int readSize = audioRecord.read(buffer, 0, this.bufferSize);
            if (readSize>0) {
                byte[] frame = StreamerLibrary.aacEncodeFrame(buffer, readSize);
                if (frame != null && frame.length>0) {
                    listener.onEncodedFrame(frame);
                }
            } else {
                Log.e("AudioCAndEThread", " read failed; readSize: " + readSize);
            }
        }
    }

    /**
     * Sets the flag first so the loop exits after its current read, waits for that, then stops the
     * native encoder.
     */
    public void stopEncoding(){
        stopped = true;
        try {
            // the loop ends after its current read; the native encoder is stopped once it has
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StreamerLibrary.aacEncodeStop();
    }
}
