package com.quatatec.screensync.cast;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drains an already-started encoder into a timestamped MP4 until requestStop is called and what
 * it still holds up to its end of stream, then releases both the encoder and the muxer. Each
 * buffer also goes to the listener, if one is set.
 */
public class ScreenSaveFileThread extends Thread {
    private int timeoutUs;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /** Set once the muxer has its track and is started; only then does it take samples and stop. */
    private boolean muxerStarted;
    private int trackIndex;
    private String fileTimestamp;
    private volatile boolean stopRequested = false;
    private VideoEncodeThread.EncoderListener listener;

    private static final String externalPath = Environment.getExternalStorageDirectory().getPath();


    public ScreenSaveFileThread(MediaCodec encoder,
                                int timeoutUs) {
        this.encoder = encoder;
        this.timeoutUs = timeoutUs;
    }

    public void setEncoderListener(VideoEncodeThread.EncoderListener listener) {
        this.listener = listener;
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {

        // create the output directory and file
        File filePath = new File(externalPath + "/ScreenCapture/");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        // Forms the file name, e.g. 20240101093015.mp4.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        fileTimestamp = formatter.format(date);

        try {
            muxer = new MediaMuxer(filePath.toString() + "/" + fileTimestamp + ".mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // no recording then; the encoded buffers still go to the listener
            e.printStackTrace();
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // A new BufferInfo starts with flags 0, so this branch always runs.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                try {
                    while (!stopRequested) {
                        drainEncoder(bufferInfo, false);
                        // Polls the encoder every 200 ms. dequeueOutputBuffer also waits up to
                        // timeoutUs on each call.
                        Thread.sleep(200);
                    }

                    drainEncoder(bufferInfo, true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    // other errors while draining are ignored; encoder and muxer are released below
                }
                // release encoder and muxer
                encoder.stop();
                encoder.release();
                if (muxer != null) {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                }

        }
    }

    private void drainEncoder(MediaCodec.BufferInfo bufferInfo, boolean endOfStream) {
        if (endOfStream) {
            Log.d("SaveFileThread", "Sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }

        // Ends once stopRequested is set; the last drain (endOfStream) goes on to the end of stream.
        while (!stopRequested || endOfStream) {
            int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // wait for MediaCodec encoder is ready to encode
                // nothing to do here because MediaCodec#dequeueOutputBuffer takes
                // care of timeout
                continue;
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = encoder.getOutputFormat();
                Log.i("SaveFileThread", "INFO OUTPUT FORMAT CHANGED newFormat: " + outputFormat);
                // now that we have the output format, start the muxer
                if (muxer != null) {
                    trackIndex = muxer.addTrack(outputFormat);
                    muxer.start();
                    muxerStarted = true;
                }
            } else {
                ByteBuffer encodedData = encoder.getOutputBuffer(outputBufferId);
                if (listener != null && bufferInfo.size > 0) {
                    // A copy of the payload, the codec config (SPS/PPS) too.
                    byte[] data = new byte[bufferInfo.size];
                    ByteBuffer payload = encodedData.duplicate();
                    payload.position(bufferInfo.offset);
                    payload.get(data);
                    listener.onEncodedFrame(data);
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                    Log.e("SaveFileThread", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                }

                if (bufferInfo.size > 0 && muxerStarted) {
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }

                // Released without rendering because the output goes to the muxer, not to a
                // surface.
                encoder.releaseOutputBuffer(outputBufferId, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.e("SaveFileThread", "Reached end of stream unexpectedly");
                    } else {
                        Log.d("SaveFileThread", "End of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }
}
