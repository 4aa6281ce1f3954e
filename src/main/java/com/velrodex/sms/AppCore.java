package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velrodex.hcsmspad.HcSmsPadApp;

/**
 * What Logger2 needs from the app: its context, the debug-mode setting, the device summary and
 * the mailing of a captured log.
 */
public class AppCore {
    private static AppCore instance;

    public static synchronized AppCore getInstance() {
        if (instance == null) {
            instance = new AppCore();
        }
        return instance;
    }

    public Context getApplicationContext() {
        return HcSmsPadApp.getContext();
    }

    /**
     * The pref_debug_mode setting; false before the application has a context.
     */
    public boolean isDebugMode() {
        Context context = getApplicationContext();
        return context != null && AppPreferences.isFeatureEnabled(context);
    }

    /**
     * Outside debug mode, runs of 7 or more digits (phone numbers) are masked.
     */
    public String sanitize(String s) {
        return s == null ? null : s.replaceAll("\\d{7,}", "***");
    }

    public String getDeviceSummary(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return "ver" + version + "\n" + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE;
    }

    public String getLogRecipient() {
        return ServiceConstants.SUPPORT_EMAIL;
    }

    /**
     * Hands the log text to a mail app, addressed to recipient.
     */
    public void sendLog(String text, String recipient) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(chooser);
    }
}
