/*
 * Decides how a service Intent is started, and keeps registered LooperService instances in
 * foreground or normal mode depending on whether the process is visible. startService chooses
 * between a plain startService, startForegroundService or a reflective attach by walking the
 * target class's superclass chain. LooperService instances then report themselves through
 * registerService and unregisterService. Every state change goes through changeServiceStatus under
 * the shared LOCK, which updates the registered list, the inForeground flag set by the process
 * lifecycle observer, and a partial wake lock held while the list is non-empty. The singleton
 * needs HcSmsPadApp.onCreate to have set the application context first.
 */
package com.velrodex.common.service;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.sms.Logger2;
import com.velrodex.sms.LooperIntentService;
import com.velrodex.sms.LooperService;
import com.velrodex.sms.ProcessLifecycleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Background service keep helper
 */
public class BackgroundKeepServiceManager {
    private static String TAG = "BackgroundKeppServiceManager";
    /**
     * Boolean extra that startService sets when it uses startForegroundService;
     * changeServiceStatus reads it on registration and then passes true to startForegroundMode.
     */
    public static final String IS_FOREGROUND_START = "isForegroundStart";
    /**
     * Action codes for changeServiceStatus; PAUSE and RESUME are sent only by
     * SampleLifecycleListener.
     */
    private final int ACTION_REGISTER = 1;
    private final int ACTION_UNREGISTER = 2;
    /**
     * The app came to the foreground
     */
    private final int ACTION_PAUSE = 3;
    /**
     * The app went to the background
     */
    private final int ACTION_RESUME = 4;
    Context mContext;
    /**
     * Services currently kept, guarded by LOCK; registration checks contains first, so the list
     * never holds duplicates.
     */
    private List<LooperService> registeredServices;
    private List<LooperIntentService> registeredThreadServices;
    private static volatile BackgroundKeepServiceManager sInstance;
    private static final Object LOCK = new Object();

    /**
     * True between the process lifecycle ON_START and ON_STOP; it is written only inside
     * changeServiceStatus.
     */
    boolean inForeground;

    /**
     * Partial wake lock that is not reference counted, so any number of acquire calls is undone by
     * a single release.
     */
    PowerManager.WakeLock wakeLock;

    public BackgroundKeepServiceManager(Context context) {
        mContext = context;
        registeredServices = new ArrayList<LooperService>();
        registeredThreadServices = new ArrayList<LooperIntentService>();
        final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HC_SERVICE");
        // With reference counting off, the repeated acquire in startService and on first
        // registration does not pile up; the one release when the last service unregisters frees
        // it.
        wakeLock.setReferenceCounted(false);
        // Each constructed instance adds its own observer, so lifecycle events update this
        // instance's inForeground flag and service list.
        ProcessLifecycleProvider.get().getLifecycle().addObserver(new SampleLifecycleListener());
    }

    /**
     * Double-checked locking on the volatile sInstance. It builds from HcSmsPadApp's application
     * context, which is null until HcSmsPadApp.onCreate runs, so calling this earlier fails inside
     * the constructor.
     */
    public static BackgroundKeepServiceManager getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new BackgroundKeepServiceManager(HcSmsPadApp.getContext().getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 判断 clsStr 的类型是否是 superClsStr 的子类或其本身
     */
    public static boolean isSubclassOf(String clsStr, String superClsStr) {
        if (!TextUtils.isEmpty(clsStr)) {
            try {
                // Loads the class by name, then walks up one superclass per recursive call,
                // comparing fully qualified names. For a class extending a subclass of
                // LooperService, the chain is the class, its parent, then LooperService, which
                // matches. Only superclasses are followed, so interfaces never match.
                Class<?> cls = Class.forName(clsStr);
                if (cls.getName().equals(superClsStr)) {
                    return true;
                } else {
                    Class superCls = cls.getSuperclass();
                    // Object has no superclass, so reaching the top of the chain without a match
                    // returns false.
                    return superCls == null ? false : isSubclassOf(superCls.getName(), superClsStr);
                }
            } catch (ClassNotFoundException e) {
                // An unknown class name is printed and treated as not a subclass.
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void startService(Context context, Intent sintent) {
        // Acquired on every start, whichever branch follows; with reference counting off it stays
        // held until changeServiceStatus releases it after the last registered service
        // unregisters.
        getInstance().wakeLock.acquire();
        Logger2.logMessage(TAG, "mWakeLock acquire");

        BackgroundKeepServiceManager manager = BackgroundKeepServiceManager.getInstance();
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The Intent must carry an explicit component, because getComponent() is dereferenced
        // without a check.
        final String sintentCls = sintent.getComponent().getClassName();
        if (isSubclassOf(sintentCls, LooperService.class.getName())) {
            // Android M 及以上判断 IgnoringBatteryOptimizations
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && powerManager.isIgnoringBatteryOptimizations(packageName)) {
                //可以安心的使用startService
                Logger2.logMessage(TAG, "startService " + sintent.getComponent().getClassName());
                context.startService(sintent);
                return;
            }
            // Without the battery exemption, a plain start is used only while the lifecycle flag
            // says the app is in the foreground.
            if (manager.isInForeground()) {
                Logger2.logMessage(TAG, "startService " + sintent.getComponent().getClassName());
                context.startService(sintent);
            } else {
                // 不在前台时,去使用 startForegroundService
                Logger2.logMessage(TAG, "startForegroundService " + sintent.getComponent().getClassName());
                // Tells the service's registration to call startForegroundMode(true), since
                // Android requires a service started through startForegroundService to enter the
                // foreground.
                sintent.putExtra(IS_FOREGROUND_START, true);
                ContextCompat.startForegroundService(context, sintent);
            }
        } else if (isSubclassOf(sintentCls, LooperIntentService.class.getName())) {
            try {
                // LooperIntentService subclasses are not started through the system: a new
                // instance is created with the public no-argument constructor and given the
                // context and Intent through attach. Reflection failures are only printed, so
                // nothing runs in that case.
                LooperIntentService specService = (LooperIntentService) Class.forName(sintentCls).newInstance();
                specService.attach(context, sintent);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Any other class gets a plain startService, including a class whose name fails to
            // load.
            Logger2.logMessage(TAG, "startService " + sintent.getComponent().getClassName());
            context.startService(sintent);
        }
    }

    /**
     * Register a service to be managed
     *
     * @param registerService service to be managed
     */
    public void registerService(LooperService registerService, Intent intent) {
        changeServiceStatus(ACTION_REGISTER, registerService, intent);
        Logger2.logMessage(TAG, "registerService|serviceName:" + registerService.getServiceName() + "|registerServiceCacheListSize:" + registeredServices.size());
    }

    public void registerThreadService(LooperIntentService registerService, Intent intent) {
        // changeThreadServiceStatus has an empty body, so only the log line has an effect here.
        changeThreadServiceStatus(ACTION_REGISTER, registerService, intent);
        Logger2.logMessage(TAG, "registerThreadService|serviceName:" + registerService.getServiceName() + "|registerThreadServiceCacheListSize:" + registeredThreadServices.size());
    }

    /**
     * Unregister a service from management
     *
     * @param registerService service to be removed
     */
    public void unregisterService(LooperService registerService) {
        changeServiceStatus(ACTION_UNREGISTER, registerService, null);
        Logger2.logMessage(TAG, "unregisterService|serviceName:" + registerService.getServiceName() + "|registerServiceCacheListSize:" + registeredServices.size());
    }

    public void unregisterThreadService(LooperIntentService registerService) {
        changeThreadServiceStatus(ACTION_UNREGISTER, registerService, null);
        Logger2.logMessage(TAG, "unregisterThreadService|serviceName:" + registerService.getServiceName() + "|registerThreadServiceCacheListSize:" + registeredThreadServices.size());
    }

    public void logRegisteredServices() {
        Logger2.logMessage(TAG, "registerServiceCacheListLog start");
        if (registeredServices != null && registeredServices.size() > 0) {
            for (LooperService s : registeredServices) {
                Logger2.logMessage(TAG, "registerServiceCacheList:||" + s.getServiceName());
            }
        }
        Logger2.logMessage(TAG, "registerServiceCacheListLog end");
    }

    /**
     * Change background service keep status
     */

    public void changeServiceStatus(int type, LooperService registerService, Intent intent) {
        // Shares LOCK with getInstance, so registrations, unregistrations and lifecycle changes
        // are applied one at a time.
        synchronized (LOCK) {
            Logger2.logMessage(TAG, "changeBackgroundKeepServiceStatus start");
            logRegisteredServices();
            Logger2.logMessage(TAG, "changeBackgroundKeepServiceStatus:" + type + "|name" + (registerService != null ? registerService.getServiceName() : ""));
            switch (type) {
                case ACTION_REGISTER: {

                    // A null Intent counts as a normal start.
                    boolean isForegroundStart = intent != null ? intent.getBooleanExtra(IS_FOREGROUND_START, false) : false;
                    // The wake lock is acquired when the first service joins the list.
                    if (registeredServices.size() == 0) {
                        wakeLock.acquire();
                        Logger2.logMessage(TAG, "mWakeLock acquire");
                    }
                    if (!registeredServices.contains(registerService)) {
                        registeredServices.add(registerService);
                    }
                    // A service started with startForegroundService always enters foreground mode
                    // with true, even while the app is visible.
                    if (isForegroundStart) {
                        registerService.startForegroundMode(true);
                        break;
                    }
                    // Otherwise foreground mode is needed only while the app is in the background;
                    // a service registered while the app is visible stays in normal mode until
                    // ON_STOP.
                    if (inForeground) {
                        break;
                    } else {
                        registerService.startForegroundMode(false);
                    }
                    break;
                }
                case ACTION_UNREGISTER: {
                    // stopForegroundMode is called only for a service that was in the list.
                    if (registeredServices.contains(registerService)) {
                        registeredServices.remove(registerService);
                        registerService.stopForegroundMode();
                    }
                    // While the app is in the background, every remaining service is put back into
                    // foreground mode with false.
                    if (registeredServices.size() > 0) {
                        if (inForeground) {
                            break;
                        }
                        for (LooperService s : registeredServices) {
                            s.startForegroundMode(false);
                            Logger2.logMessage(TAG, "registerServiceCacheList:||" + s.getServiceName());
                        }
                    } else {
                        // Releases the wake lock whenever the list ends up empty, including after
                        // unregistering a service that was never registered.
                        wakeLock.release();
                        Logger2.logMessage(TAG, "mWakeLock release");
                    }
                    break;
                }
                // Sent on process ON_START: marks the app as visible and takes every registered
                // service out of foreground mode.
                case ACTION_PAUSE: {
                    inForeground = true;
                    if (registeredServices.size() > 0) {
                        for (LooperService s : registeredServices) {
                            s.stopForegroundMode();
                        }
                    }
                    break;
                }
                // Sent on process ON_STOP: marks the app as hidden and puts every registered
                // service into foreground mode with false.
                case ACTION_RESUME: {
                    inForeground = false;
                    if (registeredServices.size() > 0) {
                        for (LooperService s : registeredServices) {
                            s.startForegroundMode(false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            Logger2.logMessage(TAG, "changeBackgroundKeepServiceStatus end");
            logRegisteredServices();
        }
    }

    public void changeThreadServiceStatus(int type, LooperIntentService registerService, Intent intent) {
        // Thread services keep no status
    }

    /**
     * 是否为前台
     */
    public boolean isInForeground() {
        return inForeground;
    }


    /**
     * Inner (non-static) class, so its callbacks reach the enclosing instance's
     * changeServiceStatus; passing a null service is fine because PAUSE and RESUME never use it.
     */
    public class SampleLifecycleListener implements LifecycleObserver {

        private String TAG = SampleLifecycleListener.class.getSimpleName();

        @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
        void start() {
            Logger2.logMessage(TAG, "start");
            changeServiceStatus(ACTION_PAUSE, (LooperService) null, null);
        }

        @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
        void stop() {
            Logger2.logMessage(TAG, "stop");
            changeServiceStatus(ACTION_RESUME, (LooperService) null, null);
        }
    }

}
