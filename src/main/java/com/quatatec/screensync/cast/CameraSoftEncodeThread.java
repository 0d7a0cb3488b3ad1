/*
 * Polls byte frames from a shared queue and passes each non-empty one to the native H.264 encoder,
 * forwarding the result to the listener. When the queue is empty the loop sleeps 20 ms, and a null
 * queue is waited on rather than ending the loop. The constructor opens an output file stream.
 * stopEncoding closes that stream after joining the loop and stopping the native encoder.
 */
package com.quatatec.screensync.cast;

import android.util.Log;

import com.quatatec.screensync.StreamerLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedTransferQueue;

public class CameraSoftEncodeThread extends Thread {

    private File outputFile;
    private FileOutputStream outputStream;

    private LinkedTransferQueue<byte[]> frameQueue;
    private volatile boolean stopped = false;
    private int frameCounter;

    public void setListener(CameraH264SoftEncoderListener listener){
        this.listener = listener;
    }
    private CameraH264SoftEncoderListener listener;

    public interface CameraH264SoftEncoderListener{
        void onEncodedVideoFrame(byte[] frame);
    }

    public CameraSoftEncodeThread(LinkedTransferQueue<byte[]> cameraPreviewBufferQueue, File encodedH264File){
        this.frameQueue = cameraPreviewBufferQueue;
        // If opening fails, the stack trace is printed and outputStream stays null, which
        // stopEncoding checks before closing.
        outputFile = new File("/sdcard", "encoded.264");
        try {
            this.outputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        frameCounter = 1;
    }

    @Override
    public void run(){
        if (stopped) {
            return;
        }
        while (!stopped) {
            if (frameQueue == null) {
                try {
                    Log.e("CameraSoftEncodeThread", "cameraPreviewBufferQueue = null");
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            byte[] nv12_data = this.frameQueue.poll();
            // A frame is encoded straight away and the loop polls again without sleeping, so a
            // backlog drains as fast as the encoder runs.
            if (nv12_data != null && nv12_data.length > 0) {
                byte[] encodedFrame = StreamerLibrary.h264EncodeFrame(nv12_data);
                // The encoded result is passed on unchanged, with no check for null or empty
                // output.
                listener.onEncodedVideoFrame(encodedFrame);
                continue;
            }
            try {
                sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag, waits for the loop to end, then stops the native encoder and closes the file.
     */
    public void stopEncoding(){
        stopped = true;
        try {
            // the loop ends after its current frame; the native encoder is stopped once it has
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StreamerLibrary.encodeStop();
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
