package com.velrodex.sms;

import com.velrodex.hcsmspad.HcSmsPadApp;

/**
 * First step of HcSmsPadApp.onCreate: points the HTTP urls at the configured host (before
 * WebSmsClient / RemoteMmsHelper copy them) and gives LocaleResources its context.
 */
public class AppInitializer {
    public static void init(HcSmsPadApp app) {
        FileUtil.setHost(AppPreferences.getHttpHost(app));
        LocaleResources.setContext(app);
    }
}
