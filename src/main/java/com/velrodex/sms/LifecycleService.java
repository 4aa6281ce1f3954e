/*
 * Each callback forwards to the helper before calling the Service superclass method.
 * onStartCommand forwards nothing itself: the default Service.onStartCommand calls onStart, and
 * that is where start events reach the helper. onBind returns null, so binding clients receive no
 * binder even though the helper still sees the bind event. The annotations require subclasses that
 * override these callbacks to call super, or the Lifecycle will miss events.
 */
package com.velrodex.sms;

import android.app.Service;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

/**
 * A {@link android.app.Service} that is a {@link LifecycleOwner}; its create, bind, start and destroy callbacks are
 * forwarded to a {@link ServiceLifecycleHelper}, which provides the {@link Lifecycle}.
 */
public class LifecycleService extends Service implements LifecycleOwner {

    /**
     * Built at field initialisation with this as owner, so it exists before onCreate forwards the
     * first event.
     */
    private final ServiceLifecycleHelper lifecycleHelper = new ServiceLifecycleHelper(this);

    @CallSuper
    @Override
    public void onCreate() {
        lifecycleHelper.handleCreate();
        super.onCreate();

    }

    @Nullable
    @CallSuper
    @Override
    public IBinder onBind(Intent intent) {
        lifecycleHelper.handleBind();
        return null;
    }

    @Override
    @CallSuper
    public void onStart(Intent intent, int startId) {
        lifecycleHelper.handleStart();
        super.onStart(intent, startId);
    }

    @CallSuper
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        lifecycleHelper.handleDestroy();
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleHelper.getLifecycle();
    }

}
