/*
 * Encodes screen images from a queue of ImageReaderBuffer objects. Each image's RGBA rows are
 * copied into a tightly packed buffer, converted by native code to I420 and encoded to H.264, and
 * the result goes to the listener. When no new image arrives for 40 ms, the last packed frame is
 * sent again, so a still screen keeps producing frames. pause and resumeEncoding toggle a volatile
 * flag that makes the loop skip polling. stopEncoding ends the loop, joins it, and then stops the
 * native encoder. The frame rate is logged about once per second.
 */
package com.quatatec.screensync.cast;

import android.util.Log;

import com.quatatec.screensync.StreamerLibrary;

import java.io.File;
import java.util.concurrent.LinkedTransferQueue;

public class H264SoftEncodeThread extends Thread {

    private LinkedTransferQueue<ImageReaderBuffer> frameQueue;
    private volatile boolean stopped = false;
    private byte[] packedBuffer;        //RGBA array
    private byte[] i420Buffer;
    private int sequence;
    private byte[] lastFrame;
    private long lastFrameTime;
    private int repeatedFrames;
    int width, height, rowStride;

    public void setListener(H264SoftEncoderListener listener){
        this.listener = listener;
    }
    private H264SoftEncoderListener listener;

    public interface H264SoftEncoderListener{
        void onEncodedFrame(byte[] frame);
    }

    /**
     * Returns the next packed frame, the last frame again once 40 ms pass without a new one, or
     * null. width, height and rowStride are updated from each polled image, and toI420 later uses
     * them.
     */
    private byte[] pollFrame(){
        if(this.frameQueue != null) {
            ImageReaderBuffer imageReaderBuffer = frameQueue.poll();
            if (null != imageReaderBuffer) {
                width = imageReaderBuffer.getWidth();
                height = imageReaderBuffer.getHeight();
                rowStride = imageReaderBuffer.getRowStride();

                /*去掉每行末尾的填充字节, 使各行紧密排列*/
                byte[] data = imageReaderBuffer.getData();
                int offset = 0;
                // Rows are copied width*4 bytes at a time while the source advances by rowStride,
                // which drops the padding. At width 1280 with a rowStride of 5184, each row keeps
                // 5120 bytes and skips 64.
                int unpackedStride = width * 4;
                for (int i = 0; i < height; i++) {
                    System.arraycopy(data, offset, packedBuffer, i * unpackedStride, unpackedStride);
                    offset += rowStride;
                }
                // lastFrame is packedBuffer itself, not a copy, so a repeat sends the buffer as it
                // was last filled.
                lastFrame = packedBuffer;
                lastFrameTime = System.currentTimeMillis();

                return packedBuffer;
            } else {
                long now = System.currentTimeMillis();
                if (0 == lastFrameTime) {//首帧为null
                    lastFrameTime = now;
                } else if (now - lastFrameTime >= 40) {//超过40ms重复上一帧
                    lastFrameTime = now;
                    // Before any image arrives, lastFrame is still the initial 1920*1080*3/2
                    // array, so that array is what a repeat returns.
                    if (lastFrame != null) {
                        repeatedFrames++;
                        return lastFrame;
                    }
                }

            }
        }
        return null;
    }

    private File outputFile;

    public H264SoftEncodeThread(LinkedTransferQueue<ImageReaderBuffer> frameQueue, File encodedH264File){
        this.frameQueue = frameQueue;
        // Fixed capacity for 1280x720 RGBA at 4 bytes per pixel, and for its I420 output at 1.5
        // bytes per pixel (1382400 bytes). Larger images don't fit.
        packedBuffer = new byte[1280*720*4];
        i420Buffer = new byte[(1280*720*3/2)];
        sequence=1;
        repeatedFrames=1;

        outputFile = encodedH264File;

        lastFrame = new byte[1920*1080*3/2];//上一帧的初始大小
        lastFrameTime=0;
    }

    private long now;
    private long lastFpsTime;
    private int frameCount;
    private int lastFpsFrameCount;
    private volatile boolean paused = false;

    public void pause(){
        paused = true;
    }

    public void resumeEncoding(){
        paused = false;
    }

    @Override
    public void run(){
        byte[]data;
        byte[] encodedFrame;

        // Paused before the loop starts: waits 100 ms first. In the loop a paused thread takes no
        // frame.
        if(paused){
            try {
                this.sleep(100);
                Log.d("H264SoftEncodeThread", "sleep 100ms");
            } catch (InterruptedException e) {
                Log.e("H264SoftEncodeThread", "********sleep error");
                e.printStackTrace();
            }
        }
        // Stopped before the loop starts: the buffers are dropped and run returns without calling
        // the encoder.
        if (stopped){
            packedBuffer = null;
            i420Buffer = null;
            lastFrame = null;
            return;
        }

        lastFpsTime = System.currentTimeMillis();
        now = lastFpsTime;
        frameCount = 0;
        lastFpsFrameCount = 0;
        while (!stopped) {
            now = System.currentTimeMillis();
            // The rate is frames since the last log divided by elapsed time. For example, 30
            // frames in 1200 ms logs 30*1000/1200 = 25.
            if (now - lastFpsTime >= 1000) {
                Log.e("H264SoftEncodeThread", " frameRate: " + (frameCount-lastFpsFrameCount)*1000/(now - lastFpsTime));
                lastFpsTime = now;
                lastFpsFrameCount = frameCount;
            }
            data = paused ? null : pollFrame();
            if( data != null && data.length > 0 ){
                frameCount++;

                // toI420 fills the shared i420Buffer, so the encoder reads it before the next
                // frame overwrites it.
                encodedFrame = StreamerLibrary.h264EncodeFrame(toI420(16781376, data, width, height));

                listener.onEncodedFrame(encodedFrame);
                // Skips the sleep after a frame, so encoding keeps pace with incoming images.
                continue;
            }
            try {
                sleep(20);
            } catch (InterruptedException e) {
                Log.e("H264SoftEncodeThread", "********sleep error");
                e.printStackTrace();
            }
        }
    }

    public void stopEncoding(){
        stopped = true;
        try {
            // the loop ends after its current frame; the native encoder is stopped once it has
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StreamerLibrary.encodeStop();
    }

    //RGBA 转 i420
    private byte[] toI420(int rotate, byte[] rgbaBytes, int width, int height) {
        // width and height are the values pollFrame last read from an image.
        StreamerLibrary.RgbaToI420(rotate, rgbaBytes, i420Buffer, width, height);
        return i420Buffer;
    }
}
