/*
 * Polls StreamerLibrary every two seconds while the RTSP client reports it is connecting, and once
 * it reports otherwise sends one local "rtspClientDisconnetion" broadcast and ends.
 */
package com.quatatec.screensync.demo.rtspConnection;

import android.content.Context;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.demo.utils.CommonUtils;

public class rtspClientConnectionCheckThread extends Thread {


    private Context context;
    /**
     * Volatile so a stopChecking() call from another thread is seen; the loop reads it only
     * between sleeps, so stopping can lag by up to two seconds.
     */
    private volatile boolean stopped;

    public rtspClientConnectionCheckThread(Context context) {
        this.context = context;
        stopped = false;
    }
    public void stopChecking()
    {
        stopped = true;
    }

    @Override
    public void run() {
        while(!stopped)
        {
            try {
                if(StreamerLibrary.rtspClientIsConnecting())
                {
                    Thread.sleep(2000l);
                }
                else
                {
                    CommonUtils.sendLocalBroadcast(context,"rtspClientDisconnetion",null);
                    stopped = true;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
