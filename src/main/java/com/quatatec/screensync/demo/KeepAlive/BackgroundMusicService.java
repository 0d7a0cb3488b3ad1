/*
 * Plays a bundled raw audio track on a loop for as long as this started service lives. onCreate
 * opens the resource and prepares the MediaPlayer once. Each onStartCommand may promote the
 * service to the foreground with a Notification passed in the intent, then starts playback on a
 * new thread. START_STICKY asks the system to recreate the service after it is killed, and
 * onDestroy stops the player.
 */
package com.quatatec.screensync.demo.KeepAlive;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quatatec.screensync.demo.R;

import java.io.IOException;

public class BackgroundMusicService extends Service {
    /**
     * Created and prepared in onCreate, so it exists before any onStartCommand uses it.
     */
    private MediaPlayer player;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        Resources resources = getResources();
        // The raw resource is read through its descriptor with an offset and a length, because it
        // sits inside the APK rather than in a file of its own.
        AssetFileDescriptor fileDescriptor = resources.openRawResourceFd(R.raw.ninelau);
        try {
            player.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
            player.prepare();
            player.setLooping(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMusic();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        Notification notification = intent != null ? intent.getParcelableExtra("notification") : null;
        if(notification!=null){
            // The id 1 identifies this service's foreground notification.
            startForeground(1,notification);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                startMusic();
            }
        }).start();
        return START_STICKY;
    }
    private void startMusic(){
        if(player!=null){
            player.start();
        }
    }
    private void stopMusic(){
        if(player!=null){
            player.stop();
        }
    }
}
