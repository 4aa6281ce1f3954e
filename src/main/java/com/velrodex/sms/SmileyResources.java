package com.velrodex.sms;

import com.velrodex.app.hcsmspad.R;

/**
 * Drawable ids of the smiley images grouped by kind, for the smiley pads. The app ships only the
 * 17 yo_* faces (R.drawable.yo_*), so the face group holds them and each mood group its face;
 * the groups with no images in the app are empty.
 */
public class SmileyResources {
    private static SmileyResources sInstance;

    public static final int[] HAPPY_IDS = {R.drawable.yo_happy, R.drawable.yo_laughing};
    public static final int[] SAD_IDS = {R.drawable.yo_sad, R.drawable.yo_cry};
    public static final int[] WINKING_IDS = {R.drawable.yo_winking};
    public static final int[] TONGUE_IDS = {R.drawable.yo_tongue};
    public static final int[] SURPRISED_IDS = {R.drawable.yo_surprise};
    private static final int[] KISSING_IDS = {R.drawable.yo_kiss, R.drawable.yo_lips};

    public static int[] faceIds = {
            R.drawable.yo_happy, R.drawable.yo_sad, R.drawable.yo_winking, R.drawable.yo_tongue,
            R.drawable.yo_surprise, R.drawable.yo_kiss, R.drawable.yo_yelling, R.drawable.yo_cool,
            R.drawable.yo_money, R.drawable.yo_foot_in_mouth, R.drawable.yo_embarrassed,
            R.drawable.yo_angel, R.drawable.yo_undecided, R.drawable.yo_cry, R.drawable.yo_lips,
            R.drawable.yo_laughing, R.drawable.yo_wtf
    };
    public static int[] clubIds = {};
    public static int[] emojiIds = {};
    public static int[] natureIds = {};
    public static int[] transportIds = {};

    public static SmileyResources getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyResources();
        }
        return sInstance;
    }

    public int[] getKissingIds() {
        return KISSING_IDS;
    }
}
