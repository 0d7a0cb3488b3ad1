/*
 * Feeds PCM read from an AudioRecord into a MediaCodec AAC encoder. Each encoded packet gets a
 * 7-byte ADTS header and goes to the listener with its presentation time split into seconds and
 * microseconds. Both the recorder and the codec are passed in, and the codec must already be
 * configured and started when the thread runs. An exception in one iteration is printed and the
 * loop carries on. stopEncoding sets the volatile flag and joins the thread, and only then stops
 * and releases the codec, so the codec is not torn down while the loop still uses it.
 */
package com.quatatec.screensync.cast;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioCaptureAndHWEncodeThread extends Thread {

    private static String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HWADTS.aac";

    private AudioRecord audioRecord;
    private MediaCodec encoder;
    private int bufferSize;
    private BufferedOutputStream outputStream;
    private volatile boolean stopped = false;

    private byte[] buffer;

    public void setListener(AudioAACHWEncoderListener listener){
        this.listener = listener;
    }
    private AudioAACHWEncoderListener listener;

    public AudioCaptureAndHWEncodeThread(AudioRecord audioRecord, MediaCodec encoder, int bufferSize){
        this.audioRecord = audioRecord;
        this.encoder = encoder;
        this.bufferSize = bufferSize;
        buffer = new byte[this.bufferSize];
    }

    @Override
    public void run(){
        if (stopped) {
            return;
        }
        while (!stopped) {
            if (audioRecord == null) {
                try {
                    Log.e("AudioAACHW", "audioRecord == null");
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int readSize = audioRecord.read(buffer, 0, this.bufferSize);
            if (readSize>0) {
                try {
                    // Waits with no limit for a free input buffer. A stalled codec therefore
                    // blocks this thread, and stopEncoding's join along with it.
                    int index = encoder.dequeueInputBuffer(-1);
                    if (index >= 0) {
                        ByteBuffer inputBuffer = encoder.getInputBuffer(index);
                        inputBuffer.clear();
                        inputBuffer.put(buffer, 0, readSize);
                        // The timestamp is wall-clock time in microseconds, and the codec reports
                        // it back as presentationTimeUs. The listener gets it split up: for
                        // example, 5250000 µs becomes 5 seconds and 250000 microseconds.
                        encoder.queueInputBuffer(index, 0, readSize, System.currentTimeMillis() * 1000, 0);

                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Drains with zero timeout only the output that is ready right now. The
                        // loop runs while the index is a real buffer index, so any negative
                        // status, such as try-again or format-changed, ends this drain. Output
                        // that isn't ready yet is picked up after a later input.
                        int outIndex = encoder.dequeueOutputBuffer(info, 0);
                        while(outIndex>=0) {
                            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                Log.i("AudioAACHW", "INFO_TRY_AGAIN_LATER");
                            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                Log.i("AudioAACHW", "INFO_OUTPUT_FORMAT_CHANGED");
                            } else {
                                // Copies exactly info.size bytes starting at info.offset, then
                                // hands the buffer back to the codec. The copy is needed because
                                // the codec reuses the buffer after release.
                                ByteBuffer outputBuffer = encoder.getOutputBuffer(outIndex);
                                outputBuffer.position(info.offset);
                                outputBuffer.limit(info.offset + info.size);

                                final byte[] outAACPackage = new byte[info.size];
                                outputBuffer.get(outAACPackage, 0, info.size);
                                // The arguments are fixed at profile 2, sampling-frequency index 3
                                // and channel configuration 1. They must describe the codec's
                                // actual output format, or a decoder reading the ADTS stream will
                                // misread it.
                                final byte[] aacWithAdts = addAdtsHeader(outAACPackage, 2, 3, 1);
                                listener.onEncodedFrame(aacWithAdts, info.presentationTimeUs / 1000000, (info.presentationTimeUs % 1000000));
                                encoder.releaseOutputBuffer(outIndex, false);
                            }
                            outIndex = encoder.dequeueOutputBuffer(info, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("AudioAACHW", " read failed; readSize: " + readSize);
            }
        }
    }

    /**
     * Waits for the loop to end; the encoder is stopped and released once and then set to null, so
     * a second call skips it.
     */
    public void stopEncoding(){
        stopped = true;
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(encoder != null){
            Log.d("AudioAACHW", "will stop and release audioEncoder");
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if(outputStream != null){
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface AudioAACHWEncoderListener{
        void onEncodedFrame(byte[] frame, long seconds, long microseconds);
    }


    // Prepends a 7-byte ADTS header to a raw AAC packet
    private byte[] addAdtsHeader(byte[] packet, int profile, int freqIdx, int chanCfg) {
        int fullLen = packet.length + 7; // 头长7个字节, 总长度包含头
        byte[] header = new byte[fullLen];
        // Byte 0 and the high four bits of byte 1 form the all-ones ADTS sync word. The low bit of
        // byte 1 marks the header as having no CRC, which is why the header is 7 bytes.
        header[0] = (byte)0xFF;
        header[1] = (byte)0xF9;
        header[2] = (byte)((((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2)));// profile(2) freqIdx(4) chanCfg(1)
        // The 13-bit frame length, header included, is split across bytes 3 to 5. For a 100-byte
        // packet, fullLen is 107: byte 3 gets 107>>11 = 0 in its low bits, byte 4 gets 107>>3 =
        // 13, and byte 5 gets (107&7)<<5 = 96. With the fixed arguments, byte 2 is 64+12+0 = 76
        // and byte 3 is 64. The field holds at most 8191, so a packet must stay under 8185 bytes.
        header[3] = (byte)(((chanCfg&3)<<6) + (fullLen>>11));
        header[4] = (byte)((fullLen&0x7FF) >> 3);
        header[5] = (byte)((fullLen&7)<<5);
        header[6] = (byte)0xFC;
        System.arraycopy(packet,0,header,7,packet.length);
        return header;
    }
}
