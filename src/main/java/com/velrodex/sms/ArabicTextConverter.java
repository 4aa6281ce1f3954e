package com.velrodex.sms;

import android.icu.text.ArabicShaping;

/**
 * Shapes Arabic text into its presentation forms (joined letters) for display.
 */
public class ArabicTextConverter {
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
        } catch (Exception e) {
            return text;
        }
    }
}
