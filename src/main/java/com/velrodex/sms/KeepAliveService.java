/*
 * Keeps a service busy in the background. onCreate marks running true and, on API 26 and above,
 * posts a notification on a silent channel and enters foreground. onHandleIntent then blocks its
 * worker thread until running turns false, and onDestroy leaves foreground and clears the flag.
 */
package com.velrodex.sms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;

import com.velrodex.app.hcsmspad.R;

public class KeepAliveService extends IntentService {

    String TAG = "BackgroundKeepIntentService";


    public KeepAliveService() {
        super("BackgroundKeepIntentService");
    }

    public KeepAliveService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Logger2.logMessage(TAG, "onHandleIntent");
        // The loop ends only when running is false. Because the flag is static and volatile, code
        // on any thread can clear it to let the intent finish. An interrupt is printed without
        // ending the loop.
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
    }

    public static volatile boolean  running = false;
    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.logMessage(TAG, "onCreate");
        running = true;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_NONE keeps the channel silent, and the channel must exist before a
            // notification that names it is posted.
            manager.createNotificationChannel(new NotificationChannel("service", "name", NotificationManager.IMPORTANCE_NONE));
            Notification notification = new Notification.Builder(this)
                    .setContentTitle("New Message")
                    .setContentText("You've received new messages.")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setChannelId("service")
                    .build();
            startForeground(10086, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.logMessage(TAG, "onDestroy");
        stopForeground(true);
        running = false;
    }
}
