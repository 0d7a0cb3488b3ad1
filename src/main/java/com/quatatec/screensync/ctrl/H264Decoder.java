/*
 * Decodes compressed video packets of the given MIME type with MediaCodec straight onto a Surface.
 * The constructor picks a decoder for the format, configures it with the surface and starts it.
 * decodeFrame queues one packet and renders every output buffer ready at that moment, and release
 * stops and frees the codec. Both the running flag and the null check on codec make decodeFrame do
 * nothing after release or after a failed setup.
 */
package com.quatatec.screensync.ctrl;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public class H264Decoder {
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer inputBuffer;
    private MediaCodec.BufferInfo outputBufferInfo;
    private boolean running = false;
    @TargetApi(16)
    public H264Decoder(Surface sur, String enc, int width, int height, int frameRate) {
        try {
            MediaFormat mf = MediaFormat.createVideoFormat(enc, width, height);
            // A codec name found for the exact format is preferred; when none is found, the first
            // decoder for the MIME type is used.
            String codecName = new MediaCodecList(MediaCodecList.ALL_CODECS)
                    .findDecoderForFormat(mf);
            if (codecName != null && codecName.length() > 0) {
                codec = MediaCodec.createByCodecName(codecName);
            } else {
                codec = MediaCodec.createDecoderByType(enc);
            }

            codec.configure(mf, sur, null, 0);
            codec.start();
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(16)
    public boolean decodeFrame(byte[] data, int offset, int length) {
        try{
            if (codec != null && running) {
                inputBuffers = codec.getInputBuffers();

                // input
                int inputIndex = codec.dequeueInputBuffer(100 * 1000);
                // The wait above lasts up to 100 ms (100 * 1000 µs); false tells the caller this
                // packet was not queued.
                if (inputIndex < 0) {
                    return false;
                }

                // Checked again because release can run on another thread during the wait.
                if (!running) return false;
                if (codec == null) return false;

                inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                inputBuffer.put(data, offset, length);
                // The whole packet is queued as one input, with presentation time 0 and no flags.
                codec.queueInputBuffer(inputIndex, 0, length, 0, 0);

                // output
                outputBufferInfo = new MediaCodec.BufferInfo();
                // Output is polled with a zero timeout, so only frames already decoded are drawn;
                // later ones come out on following calls.
                int outputIndex = codec.dequeueOutputBuffer(outputBufferInfo, 0);
                while (true) {
                    if (outputIndex < 0) {
                        break;
                    }

                    if (!running) break;
                    if (codec == null) break;

                    // True renders the buffer to the Surface given to configure.
                    codec.releaseOutputBuffer(outputIndex, true);

                    outputIndex = codec.dequeueOutputBuffer(outputBufferInfo, 0);
                }
            }

            // Also returns true when the codec is null or not running; only a missing input buffer
            // gives false.
            return true;
        }
        catch (Exception e){
            // An exception also returns true, so the caller treats the packet as handled.
            return true;
        }
    }

    @TargetApi(16)
    public void release() {
        // Cleared first so that a decodeFrame running at the same time stops at its checks.
        running = false;
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
