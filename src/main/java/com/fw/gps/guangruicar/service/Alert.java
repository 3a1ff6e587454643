/*
 * Keeps a service running in the foreground. Each start registers a low-importance notification
 * channel, shows a notification with the app name and a running message, and asks the system to
 * restart the service if it is killed.
 */
package com.fw.gps.guangruicar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fw.gps.guangruicar.R;

/** The alert service that Home keeps in the foreground while the app is in use. */
public class Alert extends Service {
    private static final String CHANNEL_ID = "alert";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        // Creating a channel whose id already exists leaves that channel in place, so repeating
        // this on every start adds no channels.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_message)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.alert_running))
                .build();
        startForeground(1, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
