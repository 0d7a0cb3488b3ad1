/*
 * Sets up microphone capture as mono 16-bit PCM, trying 48000 Hz first and falling back to 16000
 * Hz, each with the minimum buffer size the platform reports for that rate. prepareRecorder must
 * succeed before startRecording. Callers then read samples from getRecorder, sizing their reads
 * with getBufferSize. The recorder field is static, so every AudioCapture instance shares one
 * recorder, and releaseRecorder frees it for all of them.
 */
package com.quatatec.screensync.demo.PhysicalShow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture {
    /**
     * Minimum buffer size in bytes for the rate tried last; zero until prepareRecorder runs.
     */
    private int bufferSize = 0;
    private static AudioRecord recorder = null;
    private int audioSource = MediaRecorder.AudioSource.MIC;

    public AudioCapture(){
    }

    public void releaseRecorder(){
        if (recorder != null){
            // stop() on a recorder that never initialized throws IllegalStateException, so only an
            // initialized one is stopped before release.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }
    }

    public int getBufferSize(){
        return bufferSize;
    }

    public AudioRecord getRecorder(){
        return recorder;
    }

    public void prepareRecorder() throws AudioConfigurationException{
        if (recorder != null){
            recorder.release();
        }
        try {
            // For a rate the device cannot record, getMinBufferSize returns a negative error code.
            // The constructor below then throws IllegalArgumentException, which the catch absorbs
            // so the fallback can run.
            bufferSize = AudioRecord.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(audioSource,
                    48000,	//录音频率：10,11,22,44（khz）--推荐：44100 (CD音质) ,
                    AudioFormat.CHANNEL_IN_MONO,//单声道  --推荐：MONO
                    AudioFormat.ENCODING_PCM_16BIT,//返回的音频数据的格式 推荐：PCM_16BIT -- 8bit 16bit
                    bufferSize);//数据写入缓冲区大小
            Log.d("AudioCapture","44.1"+"  bufferSize: "+bufferSize);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A recorder released at the top of this method reports STATE_UNINITIALIZED. So if the
        // 48000 Hz constructor threw, this check still fails on the old object and the 16000 Hz
        // attempt runs.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED){
            try {
                bufferSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                recorder = new AudioRecord(audioSource,
                        16000,	//录音频率：10,11,22,44（khz）--推荐：44100 (CD音质) ,
                        AudioFormat.CHANNEL_IN_MONO,//单声道  --推荐：MONO
                        AudioFormat.ENCODING_PCM_16BIT,//返回的音频数据的格式 推荐：PCM_16BIT -- 8bit 16bit
                        bufferSize);//数据写入缓冲区大小
                Log.d("AudioCapture","16"+"  bufferSize: "+bufferSize);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Reached when both rates fail; bufferSize then holds the value computed for 16000 Hz.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED){
            throw new AudioConfigurationException();
        }
    }

    public void startRecording() throws StartRecordingException{
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED){
            throw new StartRecordingException();
        }
        try {
            recorder.startRecording();
        }catch (Exception e){
            throw new StartRecordingException();
        }
    }
}
