/*
 * Wraps the native file pusher. initPusher can block the caller, polling every 100 ms until the
 * given transcode thread reports done, then initializes the native pusher and keeps its URL. run
 * starts pushing on this thread, and stopPusher stops it.
 */
package com.quatatec.screensync.cast;

import android.util.Log;

import com.quatatec.screensync.StreamerLibrary;

public class QuatatecLocalFilePushThread extends Thread {

    /**
     * Static, so all instances share one URL that reflects the most recent initPusher call.
     */
    private static String pushUrl;

    private static QuatatecLocalFilePushAudioTranscodeThread transcodeThread;

    public QuatatecLocalFilePushThread() {
        super();
        setName("Quatatec-LocalFile");
    }

    public boolean initPusher(String fileFullPath, String fileTitle, QuatatecLocalFilePushAudioTranscodeThread thread ){
        transcodeThread = thread;
        if (null != transcodeThread) {
            while (true) {
                if (transcodeThread.isTranscodeDone()) {
                    break;
                } else {
                    Log.d("LocalFilePushThread" , " transcodeStatus: " + transcodeThread.isTranscodeDone());
                    try {
                        // An interrupt is printed and the polling goes on, so interrupting does
                        // not end the wait.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }else {
            Log.e("LocalFilePushThread" , " transcodeThread == null ");
        }


        pushUrl = StreamerLibrary.filePusherInit(fileFullPath, "ODIN", fileTitle);
        // A URL is accepted only if it is longer than 10 characters; a null, empty or shorter
        // result makes initPusher return false.
        if(pushUrl == null || pushUrl.isEmpty() || pushUrl.length() <= 10){
            return false;
        }
        return true;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    @Override
    public void run() {
        StreamerLibrary.filePusherStart();
    }

    public void stopPusher(){
        StreamerLibrary.filePusherStop();
    }
}
