/*
 * Mimics an IntentService without being an Android Service. attach stores the context, onCreate
 * starts a HandlerThread with its handler, and onStartCommand registers this worker with
 * BackgroundKeepServiceManager before queuing the intent. Each queued intent runs on that thread
 * through handleIntentWhat and onHandleIntent. By default the worker then tears itself down
 * through stopSelf, which calls onDestroy to unregister and quit the looper. Foreground callbacks
 * other than getServiceName are left to subclasses.
 */
package com.velrodex.sms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.velrodex.common.service.BackgroundKeepServiceManager;

/**
 * Service-like worker that is started through attach() and handles intents on its own HandlerThread.
 */
public abstract class LooperIntentService implements ForegroundCallbacks {
    public String TAG = getClass().getCanonicalName();
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private int whatValue = -99999;
    private boolean stopSelfWhenDone = true;
    private boolean enabled = true;
    public Context mContext;

    /**
     * Order matters: onCreate must build the handler before onStartCommand queues the intent,
     * which is sent with start id 1.
     */
    public void attach(Context context, Intent option) {
        this.mContext = context;
        onCreate();
        onStartCommand(option, 0, 1);

    }


    public void onCreate() {

        Log.d(TAG, "onCreate");
        HandlerThread thread = new HandlerThread("IntentService[" + getClass().getSimpleName() + "]");
        thread.start();
        looper = thread.getLooper();
        this.serviceHandler = new ServiceHandler(looper);

    }

    public Handler getServiceHandler() {

        return serviceHandler;
    }

    public Looper getLooper() {

        return looper;
    }

    public void onStart(@Nullable Intent intent, int startId) {
        Log.d(TAG, "onStart");

        // When disabled the intent is dropped, although onStartCommand has already registered the
        // worker with the manager.
        if (enabled) {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = whatValue;
            serviceHandler.sendMessage(msg);
        }

    }


    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        BackgroundKeepServiceManager.getInstance().registerThreadService(this, intent);
        onStart(intent, startId);
        // This object is not a real service, so the return value only reaches direct callers of
        // onStartCommand.
        return Service.START_REDELIVER_INTENT;

    }


    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        BackgroundKeepServiceManager.getInstance().unregisterThreadService(this);


        looper.quit();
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

    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            handleIntentWhat((Intent) msg.obj, msg.what);
            // Here getLooper is the handler's own looper. It equals the field unless onCreate ran
            // again and replaced it, in which case only this handler's older thread is quit. With
            // setStopSelfWhenDone(false), the thread keeps running until onDestroy.
            if (stopSelfWhenDone) {
                if (getLooper() == looper)
                    stopSelf();
                else
                    getLooper().quit();
            }
        }
    }

    @Override
    public String getServiceName() {
        return getClass().getCanonicalName();
    }

    public final void stopSelf() {
        onDestroy();
    }

    /**
     * Returns the context passed to attach, so it is null before attach.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    public void setStopSelfWhenDone(boolean stopSelfWhenDone) {
        this.stopSelfWhenDone = stopSelfWhenDone;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
