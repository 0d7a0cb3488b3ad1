/*
 * Loops a bundled raw audio resource with MediaPlayer inside a started service. onCreate prepares
 * a looping player. Each onStartCommand starts playback on a new thread and returns START_STICKY,
 * so the system recreates the service after killing it. onDestroy stops and releases the player,
 * then starts the service again.
 */
package com.quatatec.screensync.KeepAlive;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quatatec.screensync.cast.R;

public class KeepAliveMusicService extends Service {
    private MediaPlayer player;
    public KeepAliveMusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any attempt to bind throws, so this service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // MediaPlayer.create returns null when the resource can't be prepared, so every later use
        // of player checks for null first.
        player = MediaPlayer.create(getApplicationContext(), R.raw.no_volume);
        if (player != null) {
            player.setLooping(true);
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared so that a later startPlayer does nothing on a released player.
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer();
        Intent intent = new Intent(getApplicationContext(), KeepAliveMusicService.class);
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command spawns its own thread. Calling start on a player that is already
        // playing leaves it playing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startPlayer();
            }
        }).start();

        return START_STICKY;
    }

    private void startPlayer() {
        if (player != null) {
            player.start();
        }
    }
}
