package com.velrodex.sms;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Emoji ids (drawable ids of the emoji images) per keyboard category, and the recently used ones.
 * The app ships the 17 yo_* face images and two hands (emoji_<codepoints>, each with its five
 * skin tones), so the smile categories hold the faces, the people group the faces and hands, and
 * the other categories are empty. The recent list is kept newest first and saved, comma-joined and
 * encoded, under AppHelper.emojiRecentKey, where EmojiKeyboardView reads it back.
 */
public class EmojiData {
    private static EmojiData sInstance;

    private static final int MAX_RECENT = 21;

    public static final int[] IPHONE_SMILES = SmileyResources.faceIds;
    public static final int[] ALT_SMILES = SmileyResources.faceIds;
    public static final int[] IPHONE_FLOWERS = {};
    public static final int[] ALT_FLOWERS = {};
    public static final int[] IPHONE_CLOCKS = {};
    public static final int[] ALT_CLOCKS = {};
    public static final int[] IPHONE_CARS = {};
    public static final int[] ALT_CARS = {};
    public static final int[] IPHONE_SYMBOLS = {};
    public static final int[] ALT_SYMBOLS = {};

    /**
     * The categories of the emoji grid pages (EmojiGroupLoader), filled by init(): the people group
     * holds the faces and hands, the groups with no images in the app stay empty.
     */
    public static int[] peopleEmojis = {};
    public static int[] natureEmojis = {};
    public static int[] foodEmojis = {};
    public static int[] celebrateEmojis = {};
    public static int[] activityEmojis = {};
    public static int[] placeEmojis = {};
    public static int[] symbolEmojis = {};
    /** Variant ids (skin tones) per emoji id; the app's faces have none. */
    private static HashMap<Integer, int[]> variants = new HashMap<Integer, int[]>();
    private static final int[] HANDS = {R.drawable.emoji_1f44d, R.drawable.emoji_1f44b};

    static {
        variants.put(R.drawable.emoji_1f44d, new int[]{R.drawable.emoji_1f44d_1f3fb, R.drawable.emoji_1f44d_1f3fc,
                R.drawable.emoji_1f44d_1f3fd, R.drawable.emoji_1f44d_1f3fe, R.drawable.emoji_1f44d_1f3ff});
        variants.put(R.drawable.emoji_1f44b, new int[]{R.drawable.emoji_1f44b_1f3fb, R.drawable.emoji_1f44b_1f3fc,
                R.drawable.emoji_1f44b_1f3fd, R.drawable.emoji_1f44b_1f3fe, R.drawable.emoji_1f44b_1f3ff});
    }

    private ArrayList<Integer> recentIds = new ArrayList<Integer>();

    public static void init() {
        peopleEmojis = new int[IPHONE_SMILES.length + HANDS.length];
        System.arraycopy(IPHONE_SMILES, 0, peopleEmojis, 0, IPHONE_SMILES.length);
        System.arraycopy(HANDS, 0, peopleEmojis, IPHONE_SMILES.length, HANDS.length);
    }

    /**
     * The variants of an emoji id, or null when it has none.
     */
    public static int[] getVariants(int id) {
        return variants.get(id);
    }

    public static EmojiData getInstance() {
        if (sInstance == null) {
            sInstance = new EmojiData();
        }
        return sInstance;
    }

    public int[] getRecentIds() {
        int[] ids = new int[recentIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = recentIds.get(i);
        }
        return ids;
    }

    public void setRecentIds(ArrayList<Integer> ids) {
        recentIds = ids;
    }

    /**
     * Moves the id to the front of the recent list (at most 21 kept) and saves the list.
     */
    public void addRecent(Integer id, Context context) {
        recentIds.remove(id);
        recentIds.add(0, id);
        for (int i = recentIds.size() - 1; i >= MAX_RECENT; i--) {
            recentIds.remove(i);
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < recentIds.size(); i++) {
            if (i > 0) {
                ids.append(",");
            }
            ids.append(recentIds.get(i));
        }
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString(AppHelper.emojiRecentKey, AppHelper.encodeBase64Prefixed(ids.toString()));
        editor.commit();
    }
}
