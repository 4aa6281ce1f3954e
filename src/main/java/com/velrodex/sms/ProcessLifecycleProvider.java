package com.velrodex.sms;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;

/**
 * The lifecycle of the whole app (what android.arch.lifecycle.ProcessLifecycleOwner of
 * lifecycle-extensions gives; that artifact is not in this build): ON_START when the first
 * activity starts, ON_STOP when the last started one stops. AppInitializer attaches it to the
 * application at start-up.
 */
public class ProcessLifecycleProvider implements LifecycleOwner {
    private static ProcessLifecycleProvider sInstance = new ProcessLifecycleProvider();
    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private int startedCount;

    public static ProcessLifecycleProvider get() {
        return sInstance;
    }

    /** Called once as the application starts: a fresh provider, counting that app's activities. */
    public static void init(Application app) {
        sInstance = new ProcessLifecycleProvider();
        sInstance.attach(app);
    }

    private void attach(Application app) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
