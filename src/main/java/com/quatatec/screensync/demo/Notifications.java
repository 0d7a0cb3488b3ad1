/*
 * Builds the ongoing, low-importance notification for a running cast. The constructor gets the
 * NotificationManager and, on Android O and up, creates the "screen_cast" channel.
 * buildNotification stamps the given time on each new notification, and cancel removes id 1.
 */
package com.quatatec.screensync.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification of a running screen cast; the cast services show it with id 1.
 */
public class Notifications {

    private static final String CHANNEL_ID = "screen_cast";
    /**
     * NotificationRunning uses id 1 too, so the two replace and cancel each other's notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public Notifications(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_cast_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * when is the time, in epoch milliseconds, shown on the notification; without setWhen the
     * builder would use the build time.
     */
    public Notification buildNotification(long when) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(context.getString(R.string.notification_cast_title))
                .setWhen(when)
                .setOngoing(true)
                .build();
    }

    /**
     * Removes id 1 even when NotificationRunning posted it.
     */
    public void cancel() {
        manager.cancel(NOTIFICATION_ID);
    }
}
