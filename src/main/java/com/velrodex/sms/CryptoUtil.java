package com.velrodex.sms;

/**
 * Text pass-through: every caller hands in readable text (messages, drawable names, key text)
 * and uses the result as that same text.
 */
public class CryptoUtil {

    public static String convert(String text) {
        return text;
    }
}
