/*
 * Keeps recently used smileys in one preference string of the form tag---s1__s2__s3__s4__s5, which
 * load parses into static fields and save writes back. All state lives in static fields, so every
 * reference returned by getInstance reads the same values. load must run before the getters return
 * stored data. The check position is held only in memory and is not written to preferences.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RecentSmileStore {
    private static String recentSmileTag;
    private static int checkPosition;
    private static String recentSmile1;
    private static String recentSmile2;
    private static String recentSmile3;
    private static String recentSmile4;
    private static String recentSmile5;

    public static final String TAG_SEPARATOR = "---";
    public static final String ITEM_SEPARATOR = "__";

    private static RecentSmileStore instance = null;

    public static RecentSmileStore getInstance(Context ctx) {
        if (null == instance) {
            instance = new RecentSmileStore();
        }
        return instance;
    }

    public void load(Context ctx) {
        SharedPreferences preferences = AppHelper.getPrefs(ctx);
        String recentSmile = preferences.getString("pref_recent_smile_tag", "");
        String tagArry[] = recentSmile.split(TAG_SEPARATOR);
        // A record without the tag separator, or with nothing after it, splits into one element
        // because split drops trailing empty strings, so the fields keep their previous values;
        // for example "2---" changes nothing.
        if (tagArry.length > 1) {
            recentSmileTag = tagArry[0];
            if (!TextUtils.isEmpty(tagArry[1])) {
                String cannedArry[] = tagArry[1].split(ITEM_SEPARATOR);
                // At most five items are read; with "2---a__b" only slots 1 and 2 change, and
                // slots 3 to 5 keep what they held before.
                for (int i = 0, min = cannedArry.length >= 5 ? 5 : cannedArry.length; i < min; i++) {
                    switch (i) {
                        case 0:
                            recentSmile1 = cannedArry[0];
                            break;
                        case 1:
                            recentSmile2 = cannedArry[1];
                            break;
                        case 2:
                            recentSmile3 = cannedArry[2];
                            break;
                        case 3:
                            recentSmile4 = cannedArry[3];
                            break;
                        case 4:
                            recentSmile5 = cannedArry[4];
                            break;
                    }
                }
            }
        }
    }

    private RecentSmileStore() {

    }

    public void save(Context ctx, String tag, String smile1, String smile2, String smile3, String smile4, String smile5) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(ctx).edit();
        // String concatenation turns a null smile into the text null, which load then reads back
        // as that text.
        editor.putString("pref_recent_smile_tag", tag + TAG_SEPARATOR + smile1 + ITEM_SEPARATOR + smile2 + ITEM_SEPARATOR
                + smile3 + ITEM_SEPARATOR + smile4 + ITEM_SEPARATOR + smile5);
        editor.commit();
    }

    /**
     * The tag of the stored record: "1" is written by EmojiKeyboardView (category, page), "0" and
     * "2" by EmojiKeyboardView2 (classic and emotion pad, page).
     */
    public String getRecentSmileTag() {
        return recentSmileTag;
    }

    public int getCheckPos() {
        return checkPosition;
    }

    public void setCheckPos(int pos) {
        checkPosition = pos;
    }

    public String getRecentSmile1() {
        return recentSmile1;
    }

    public String getRecentSmile2() {
        return recentSmile2;
    }

    public String getRecentSmile3() {
        return recentSmile3;
    }

    public String getRecentSmile4() {
        return recentSmile4;
    }

    public String getRecentSmile5() {
        return recentSmile5;
    }

    /**
     * Only the five smileys are reset in memory; the tag and check position keep their current
     * values.
     */
    public void clear(Context ctx) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(ctx).edit();
        editor.remove("pref_recent_smile_tag");
        editor.commit();
        recentSmile1 = null;
        recentSmile2 = null;
        recentSmile3 = null;
        recentSmile4 = null;
        recentSmile5 = null;
    }
}
