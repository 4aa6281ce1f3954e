package com.velrodex.sms;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One cell of an emoji grid page: the emoji id as its name, its image, whether it is the basic
 * form, and its variants (the basic item first, then the other forms).
 */
public class EmojiItem {
    private String name;
    private Drawable drawable;
    private boolean basic;
    private ArrayList<EmojiItem> variants = new ArrayList<EmojiItem>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    public ArrayList<EmojiItem> getVariants() {
        return variants;
    }

    public void setVariants(ArrayList<EmojiItem> variants) {
        this.variants = variants;
    }
}
