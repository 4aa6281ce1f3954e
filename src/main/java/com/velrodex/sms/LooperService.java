/*
 * Android Service base that runs each started intent on its own HandlerThread, like IntentService,
 * and exposes foreground start and stop through ForegroundCallbacks. onCreate builds the thread
 * and handler. onStartCommand registers the service with BackgroundKeepServiceManager and queues
 * the intent. The handler calls handleIntentWhat and then onHandleIntent before stopping with that
 * start id, and onDestroy unregisters the service and quits the looper. Subclasses supply
 * onHandleIntent and buildForegroundNotification.
 */
package com.velrodex.sms;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.velrodex.common.service.BackgroundKeepServiceManager;

public abstract class LooperService extends Service implements ForegroundCallbacks {
    public String TAG = getClass().getCanonicalName();
    private volatile Looper looper;
    private volatile LooperServiceHandler serviceHandler;
    private int whatValue = -99999;
    private boolean stopSelfWhenDone = true;
    private boolean enabled = true;
    private boolean redeliver;
    /**
     * Field initializers run in order, so TAG, the canonical class name, is already set when mName
     * copies it for the thread name.
     */
    private String mName = TAG;
    public Context mContext;

    public void setStopSelfWhenDone(boolean stopSelfWhenDone) {
        this.stopSelfWhenDone = stopSelfWhenDone;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This flag is read in onStartCommand, so it must be set before a start arrives. By default it
     * is false and the service is started non-sticky.
     */
    public void setIntentRedelivery(boolean enabled) {
        redeliver = enabled;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new LooperServiceHandler(looper);
        // Subclass code can use mContext as this service once onCreate has run.
        mContext = this;
    }

    public Handler getServiceHandler() {

        return serviceHandler;
    }

    public Looper getLooper() {

        return looper;
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        Log.d(TAG, "onStart");

        // A disabled service drops the intent, so no stopSelf with its start id follows for it.
        if (enabled) {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = whatValue;
            serviceHandler.sendMessage(msg);

        }

    }


    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        BackgroundKeepServiceManager.getInstance().registerService(this, intent);
        onStart(intent, startId);

        // With START_REDELIVER_INTENT the system restarts a killed service and passes the last
        // intent again. START_NOT_STICKY does not restart it.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        BackgroundKeepServiceManager.getInstance().unregisterService(this);
        super.onDestroy();
        stopSelf();
        looper.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported; only started intents reach the worker thread.
        return null;
    }

    /**
     * 线程
     * 根据handler Looper
     * 比较适合处理阻塞型事件
     */
    @WorkerThread
    public void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent(@Nullable Intent intent)");
    }

    @WorkerThread
    public void handleIntentWhat(@Nullable Intent intent, int what) {
        Log.d(TAG, "onHandleIntent(@Nullable Intent intent,int what)");

        onHandleIntent(intent);
    }

    final class LooperServiceHandler extends Handler {
        public LooperServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            handleIntentWhat((Intent) msg.obj, msg.what);
            // stopSelf with the start id stops the service only after the latest intent is handled.
            if (stopSelfWhenDone)
                stopSelf(msg.arg1);
        }
    }

    @Override
    public boolean startForegroundMode(boolean isReconnect) {
        Log.d(TAG, "onStartForeground");
        Notification notification = buildForegroundNotification(isReconnect);
        // If a subclass returns null from buildForegroundNotification, the service stays in the
        // background.
        if (notification != null) {

            startForeground(10086, notification);
        }
        return false;
    }

    @Override
    public boolean stopForegroundMode() {
        Log.d(TAG, "onStopForeground");

        stopForeground(true);

        return false;
    }

    @Override
    public String getServiceName() {
        return getClass().getCanonicalName();
    }
}
