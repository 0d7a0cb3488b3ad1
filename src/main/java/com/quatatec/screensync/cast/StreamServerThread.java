/*
 * Thin thread wrapper over the native cast functions. initCast sets frame rate, port and debug,
 * and the push methods pass encoded video or audio frames with a seconds and microseconds
 * timestamp to the native side. run calls castStart on this thread, and stopCast calls castStop.
 */
package com.quatatec.screensync.cast;

import com.quatatec.screensync.StreamerLibrary;

public class StreamServerThread extends Thread {

    public StreamServerThread() {
        super();
        setName("Stream-Thread");
    }

    public boolean initCast(int frameRate, int port, boolean debug){
        return StreamerLibrary.castInit(frameRate, port, debug);
    }

    public void pushVideoFrame(byte[] data, long seconds, long microseconds){
        StreamerLibrary.castPushFrame(data, seconds, microseconds);
    }

    public void pushAudioFrame(byte[] data, long seconds, long microseconds){
        StreamerLibrary.castPushAudioFrame(data, seconds, microseconds);
    }

    public void stopCast(){
        StreamerLibrary.castStop();
    }

    @Override
    public void run() {
        StreamerLibrary.castStart();
    }
}
