/*
 * Static facade over the native RTSP player: startPlay and stopPlay control playback of a URL, and
 * video frames arrive as byte arrays with lengths through the registered listener.
 */
package com.quatatec.screensync.ctrl;

import com.quatatec.screensync.StreamerLibrary;

public class RTSPClient {

    public static void startPlay(String url){
        StreamerLibrary.playStart(url);
    }

    public static void stopPlay(){
        StreamerLibrary.playStop();
    }

    public static void setVideoListener(RTSPVideoListener listener) {
        StreamerLibrary.setRTSPVideoListener(listener);
    }

    public interface RTSPVideoListener {
        public void onVideoFrame(byte[] raw, int len);
    }

    public interface RTSPInfoListener {

    }
}
