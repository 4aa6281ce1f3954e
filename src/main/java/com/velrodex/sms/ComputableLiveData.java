package com.velrodex.sms;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData class that can be invalidated & computed when there are active observers. It can be
 * invalidated via {@link #invalidate()} call which results in calling {@link #compute()} if there
 * are active observers (or when they start observing)
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class ComputableLiveData<T> {
    private final Executor mExecutor;
    private final MutableLiveData<T> mLiveData;
    @VisibleForTesting
    final Runnable mRefreshRunnable;
    @VisibleForTesting
    final Runnable mInvalidationRunnable;

    /**
     * Starts true so the first activation runs compute() once, even if invalidate() was never
     * called.
     */
    private AtomicBoolean mInvalid = new AtomicBoolean(true);
    /**
     * Lets only one thread run compute() at a time. Other threads skip the work instead of
     * blocking.
     */
    private AtomicBoolean mComputing = new AtomicBoolean(false);

    public ComputableLiveData() {
        this(ArchTaskExecutor.getIOThreadExecutor());
    }

    /**
     * Creates a computable live data which is computed when there are active observers.
     * <p>
     * It can also be invalidated via {@link #invalidate()} which will result in a call to
     * {@link #compute()} if there are active observers (or when they start observing)
     * <p>
     * Note that the {@link #compute()} method will be executed on the given executor.
     *
     * @param executor The executor which is used to run refresh background task.
     */
    public ComputableLiveData(@NonNull Executor executor) {
        mRefreshRunnable = new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                boolean computed;
                // The outer loop re-checks mInvalid after the compute flag is released. An
                // invalidation that lands while another thread holds the flag makes that thread
                // skip, so this pass must pick it up.
                do {
                    computed = false;
                    // compute can happen only in 1 thread but no reason to lock others.
                    if (mComputing.compareAndSet(false, true)) {
                        // as long as it is invalid, keep computing.
                        T value = null;
                        try {
                            // The flag is cleared before compute(), so an invalidation during
                            // compute() sets it again and forces another pass. Only the last value
                            // computed is published.
                            while (mInvalid.compareAndSet(true, false)) {
                                computed = true;
                                value = compute();
                            }
                            // Publishing only when compute() ran keeps a pass that found nothing
                            // invalid from pushing the initial null.
                            if (computed) {
                                mLiveData.postValue(value);
                            }
                        } finally {
                            // release compute lock
                            mComputing.set(false);
                        }
                    }
                    // re-check invalid after releasing the compute lock
                } while (computed && mInvalid.get());
            }
        };
        mInvalidationRunnable = new Runnable() {
            @MainThread
            @Override
            public void run() {
                boolean isActive = mLiveData.hasActiveObservers();
                // Only the false-to-true change schedules a refresh, so repeated invalidations are
                // merged. While inactive the flag stays set, and the refresh posted by onActive()
                // handles it.
                if (mInvalid.compareAndSet(false, true)) {
                    if (isActive) {
                        mExecutor.execute(mRefreshRunnable);
                    }
                }
            }
        };
        mExecutor = executor;
        mLiveData = new MutableLiveData<T>() {
            @Override
            protected void onActive() {
                // Every activation schedules a refresh. It calls compute() only if the data is
                // invalid.
                mExecutor.execute(mRefreshRunnable);
            }
        };
    }

    /**
     * Returns the LiveData managed by this class.
     *
     * @return A LiveData that is controlled by ComputableLiveData.
     */
    @NonNull
    public LiveData<T> getLiveData() {
        return mLiveData;
    }

    /**
     * Invalidates the LiveData.
     * <p>
     * When there are active observers, this will trigger a call to {@link #compute()}.
     */
    public void invalidate() {
        // Callable from any thread. The flag change and the active check both run on the main
        // thread.
        ArchTaskExecutor.getInstance().executeOnMainThread(mInvalidationRunnable);
    }

    /**
     * Called when the LiveData is active and data needs to be updated.
     *
     * @return The new live data value
     */
    @WorkerThread
    protected abstract T compute();
}
