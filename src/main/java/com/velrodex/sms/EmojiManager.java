package com.velrodex.sms;

import android.content.Context;

/**
 * Text form of the emoji images: an image (its drawable id) stands in text for the smiley text
 * drawn with it, or for the code points its name spells (emoji_1f44d_1f3fd), and a text gets its
 * smiley images through SmileyManager.replaceSmileys.
 */
public class EmojiManager {
    private static EmojiManager sInstance;

    private final Context mContext;
    private String themeName;
    /** Emoji image style ("iphone" or another); both image tables of EmojiData are the same faces. */
    private String style = "iphone";

    private EmojiManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EmojiManager getInstance(Context context, String themeName) {
        if (sInstance == null) {
            sInstance = new EmojiManager(context);
        }
        sInstance.themeName = themeName;
        return sInstance;
    }

    /**
     * The smiley text drawn with the image of this drawable id, else the emoji its emoji_ name
     * spells, or null when it is neither.
     */
    public String getSmileyKey(int id) {
        SmileyManager manager = SmileyManager.configure(mContext, themeName);
        int[] ids = manager.getResourceIds();
        String[] texts = manager.getTexts();
        for (int i = 0; i < ids.length && i < texts.length; i++) {
            if (ids[i] == id) {
                return texts[i];
            }
        }
        try {
            String name = mContext.getResources().getResourceEntryName(id);
            if (!name.startsWith("emoji_")) {
                return null;
            }
            StringBuilder key = new StringBuilder();
            for (String codePoint : name.substring("emoji_".length()).split("_")) {
                key.appendCodePoint(Integer.parseInt(codePoint, 16));
            }
            return key.toString();
        } catch (RuntimeException e) {
            // not an app resource, or an emoji_ image that names no code points
            return null;
        }
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * The text with its smileys shown as images; null for a null key.
     */
    public CharSequence toSpannable(CharSequence key) {
        if (key == null) {
            return null;
        }
        return SmileyManager.configure(mContext, themeName).replaceSmileys(key);
    }
}
