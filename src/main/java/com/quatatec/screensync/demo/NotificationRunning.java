/*
 * Builds the ongoing, low-importance notification for a receiver connection. The constructor gets
 * the NotificationManager and, on Android O and up, creates the channel the builder posts to.
 * getNotification builds a new notification on each call, and cancel removes id 1.
 */
package com.quatatec.screensync.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification that keeps the connection to a receiver in the foreground (id 1, shown by the
 * keep-alive service).
 */
public class NotificationRunning {

    private static final String CHANNEL_ID = "connection_running";
    /**
     * Notifications uses the same id, so cancel here removes whatever notification the app last
     * posted with id 1.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public NotificationRunning(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From O a notification needs an existing channel; creating one with an id that already
        // exists is allowed, so each construction may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_running_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Only builds the notification; the caller posts it, as the keep-alive service does with
     * startForeground.
     */
    public Notification getNotification() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(context.getString(R.string.notification_running_title))
                .setOngoing(true)
                .build();
    }

    public void cancel() {
        manager.cancel(NOTIFICATION_ID);
    }
}
