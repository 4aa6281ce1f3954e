package com.velrodex.sms;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;

/**
 * Turns a service's callbacks into lifecycle events of its own registry (what
 * android.arch.lifecycle.ServiceLifecycleDispatcher of lifecycle-extensions does; that artifact is
 * not in this build). Events are dispatched at once, on the caller's thread.
 */
public class ServiceLifecycleHelper {
    private final LifecycleRegistry registry;

    public ServiceLifecycleHelper(LifecycleOwner provider) {
        registry = new LifecycleRegistry(provider);
    }

    public void handleCreate() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public void handleBind() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void handleStart() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void handleDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    public Lifecycle getLifecycle() {
        return registry;
    }
}
