package com.velrodex.sms;

import android.content.Context;

/**
 * Paths of the app's private storage.
 */
public class StorageHelper {
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getPath();
    }
}
