/*
 * Application class that publishes itself and its application context through static getters,
 * initializes helpers and the native hcautz module, registers three broadcast receivers and sets
 * the log level from a preference. A connection-status broadcast that is a kick notice either
 * opens KickNoticeActivity when the app is on top, or posts a notification that leads to
 * FlashActivity. Connectivity changes are forwarded to the chat service only when storage
 * permissions are held. The class also stores the current Activity and three pending flags for
 * other code to read.
 */
package com.velrodex.hcsmspad;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;
import com.velrodex.sms.AppPreferences;
import com.velrodex.sms.AppHelper;
import com.velrodex.sms.AppInitializer;
import com.velrodex.sms.ChatServiceLauncher;
import com.velrodex.sms.Logger2;
import com.velrodex.sms.LinkStatusReceiver;
import com.velrodex.sms.KickNoticeActivity;
import com.velrodex.sms.FlashActivity;
import com.velrodex.sms.ScreenOnReceiver;
import com.velrodex.sms.PermissionHelper;
import com.velrodex.sms.PadXmppUtils;

public class HcSmsPadApp extends MultiDexApplication {
    private static HcSmsPadApp sInstance;
    /**
     * Set in onCreate and read by BackgroundKeepServiceManager.getInstance, so it is null before
     * onCreate.
     */
    private static Context mContext;
    private Activity currentActivity;
    private boolean pendingFlagA = false;
    private boolean pendingFlagB = false;
    private boolean pendingFlagC = false;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mContext = getApplicationContext();
        AppInitializer.init(this);
        // Loads the native library on first use and runs its one-time setup with the application
        // context.
        hcautz.getInstance().initialize(mContext);
        AppHelper.initDisplay(mContext);
        // The null checks stop a second onCreate call from registering duplicate receivers; none
        // of the receivers is unregistered in this class.
        if (null == filter) {
            filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.registerReceiver(new ConnectivityChangeReceiver(), filter);
        }
        if (connectStatusReceiver == null) {
            connectStatusReceiver = new ConnectStatusReceiver();
            IntentFilter kickFilter = new IntentFilter("com.awpad.connectstatus");
            // Only senders holding PadXmppUtils.STATUS_PERMISSION can deliver this broadcast.
            registerReceiver(connectStatusReceiver, kickFilter, PadXmppUtils.STATUS_PERMISSION, null);
        }

        if (screenOnReceiver == null) //注册锁频广播使用
        {
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenOnReceiver = new ScreenOnReceiver();
            registerReceiver(screenOnReceiver, screenStateFilter);
        }

        // When the feature preference is on, logs go to a file with debug output; otherwise only
        // fatal messages are logged.
        if(AppPreferences.isFeatureEnabled(sInstance)){
            Logger2.configureFileLog("/velrodex/hcawlog.txt", true);
            Logger2.enableDebug();
        }else {
            Logger2.setFatalOnly();
        }
    }

    /**
     * 监听踢人广播 com.awpad.connectstatus
     */
    
    private BroadcastReceiver connectStatusReceiver;

    /**
     * 连接状态监听
     */
    class ConnectStatusReceiver extends LinkStatusReceiver {

        private ConnectStatusReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Only kick notices on the connection-status action are handled; any other status
            // intent is ignored.
            if ("com.awpad.connectstatus".equals(intentAction)) {
                if (isKickIntent(intent)) {
                    showKickedNotification(context, intent);
                }
            }
        }

        private void launchActivity(Context context, Intent i) {
            // Reuses the received Intent, so its extras reach KickNoticeActivity; setClass
            // replaces its target.
            i.setClass(context, KickNoticeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        private void showKickedNotification(Context context, Intent i) {
            // The activity opens directly only when this app is on top and is not the launcher;
            // otherwise the user is told through a notification.
            if (AppHelper.isSelfOnTopNotLauncher(context)) {
                launchActivity(context, i);
            } else {
                // This Notification object only holds the icon and time handed to the builder; the
                // builder's result is what gets posted.
                Notification notification = new Notification();
                notification.icon = R.drawable.logo_anywhere;
                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(context, FlashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent, and
                // the fixed id 1004 means repeated kicks update a single notification.
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(notification.icon).setWhen(notification.when).setAutoCancel(true);
                builder.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.you_be_kicked)).setContentIntent(pi);
                manager.notify(1004, builder.build());
            }
        }
    }

    public static HcSmsPadApp getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    private IntentFilter filter;
    private ScreenOnReceiver screenOnReceiver;

    class ConnectivityChangeReceiver extends BroadcastReceiver {
        private ConnectivityChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = AppHelper.isNetworkAvailable(context);
            String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionHelper permissionHelper = new PermissionHelper(context);
            // Without both storage permissions the network change is dropped, not queued.
            if (permissionHelper.hasPermissions(perms)) {
                ChatServiceLauncher.sendNetChangeIntent(context, isAvailable);
            }
        }
    }

    public boolean isPendingFlagA() {
        return pendingFlagA;
    }

    public void setPendingFlagA(boolean pendingFlagA) {
        this.pendingFlagA = pendingFlagA;
    }

    public boolean isPendingFlagB() {
        return pendingFlagB;
    }

    public void setPendingFlagB(boolean pendingFlagB) {
        this.pendingFlagB = pendingFlagB;
    }

    /**
     * Both branches return pendingFlagC, so flag A does not change the result.
     */
    public boolean isPendingFlagC() {
        if (pendingFlagC && isPendingFlagA()) {
            return true;
        } else {
            return pendingFlagC;
        }
    }

    public void setPendingFlagC(boolean pendingFlagC) {
        this.pendingFlagC = pendingFlagC;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
