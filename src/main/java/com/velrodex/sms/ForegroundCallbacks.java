/*
 * Contract for services that can enter and leave foreground mode with their own notification.
 */
package com.velrodex.sms;

import android.app.Notification;

public interface ForegroundCallbacks {

    boolean startForegroundMode(boolean isReconnect);

    boolean stopForegroundMode();

    Notification buildForegroundNotification(boolean isReconnect);
    String getServiceName();


}
