package com.velrodex.sms;

import android.content.Context;

import com.velrodex.nextsms.views.hcautz;

/**
 * Path and package helpers.
 */
public class AppUtils {

    /** The app's private data directory (/data/data/<package>). */
    public static String getDataPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /** Directory of the app's SQLite databases (where SQLiteOpenHelper puts them). */
    public static String getDatabaseDir(Context context) {
        return context.getDatabasePath("x").getParent();
    }

    /** Package of the emoji plugin: the same app id EmojiPluginLoader looks up. */
    public static String getPluginPackageName() {
        return hcautz.getInstance().processText("580F2FE2D8289CF654470D2B09D3F54F944EA47F8157A5B5EE3377BF7DEF127B");
    }
}
