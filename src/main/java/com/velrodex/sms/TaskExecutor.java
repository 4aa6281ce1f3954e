/*
 * Abstract executor for background and main-thread work. runOnMainThread runs the task inline when
 * already on the main thread and otherwise posts it.
 */
package com.velrodex.sms;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class TaskExecutor {
    /**
     * 异步执行任务
     */
    public abstract void runAsync(@NonNull Runnable runnable);

    /**
     * 放到主线程中执行
     */
    public abstract void postToMainThread(@NonNull Runnable runnable);

    /**
     * 是否是在主线程
     */
    public abstract boolean isMainThread();

    /**
     * 是在主线程当中执行
     */
    public void runOnMainThread(@NonNull Runnable runnable) {
        // When already on the main thread, the task runs directly and finishes before this method
        // returns.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }
}
