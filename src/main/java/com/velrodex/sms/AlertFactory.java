package com.velrodex.sms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Look of an alert dialog: colours, drawables and text sizes (DefaultDialogTheme).
 */
public interface AlertFactory {
    int getTitleColor();

    Drawable getRadioButtonDrawable();

    Drawable getCheckboxDrawable();

    Drawable getButtonDrawable();

    Drawable getDividerDrawable();

    float getTitleSize();

    int getTextColor();

    float getTextSize();

    float getButtonTextSize();

    Drawable getPositiveButtonDrawable();

    Drawable getCloseIconDrawable();

    int getStatusColor(Context context);

    Drawable getBackgroundDrawable();

    Drawable getTopBackgroundDrawable();

    ThemeExtras getExtraThemeObject();

    ColorStateList getTextColorStateList();

    ColorStateList getSelectedTextColorStateList();

    ColorStateList getPlainTextColorStateList();
}
