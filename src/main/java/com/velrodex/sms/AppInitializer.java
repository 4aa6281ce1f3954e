package com.velrodex.sms;

import com.velrodex.hcsmspad.HcSmsPadApp;

/**
 * First step of HcSmsPadApp.onCreate: points the HTTP urls at the configured host (before
 * WebSmsClient / RemoteMmsHelper copy them), gives LocaleResources its context, starts the app's
 * lifecycle (ProcessLifecycleProvider) and installs the crash handler, whose dump
 * (AppHelper.getCrashDumpPath) FeedbackFragment attaches.
 */
public class AppInitializer {
    public static void init(HcSmsPadApp app) {
        FileUtil.setHost(AppPreferences.getHttpHost(app));
        LocaleResources.setContext(app);
        ProcessLifecycleProvider.init(app);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }
}
