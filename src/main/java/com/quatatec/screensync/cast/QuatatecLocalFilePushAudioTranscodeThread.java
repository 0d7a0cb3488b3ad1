/*
 * Runs the native transcode of one source file on its own named thread; the done status lives in
 * StreamerLibrary, so every instance shares it and setTranscodeStatus can mark it done without
 * running.
 */
package com.quatatec.screensync.cast;

import com.quatatec.screensync.StreamerLibrary;

public class QuatatecLocalFilePushAudioTranscodeThread extends Thread {
    private String sourcePath;

    public QuatatecLocalFilePushAudioTranscodeThread(String filePath) {
        super();
        setName("Quatatec-LocalFile-Audio-Transcode");
        sourcePath = filePath;
    }

    public boolean isTranscodeDone(){
        return StreamerLibrary.transcodeStatus();
    }

    public void setTranscodeStatus(boolean status){
        StreamerLibrary.setTranscodeStatus(status);
    }

    @Override
    public void run() {
        StreamerLibrary.transcodeInt(sourcePath);
    }
}
