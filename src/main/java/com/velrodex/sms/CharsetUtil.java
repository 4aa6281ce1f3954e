/*
 * Maps a MIBenum number to a Java charset name by a linear search over two parallel arrays.
 */
package com.velrodex.sms;

import java.io.UnsupportedEncodingException;

/**
 * Charset names of the MIBenum numbers MMS parts carry (e.g. 106 = UTF-8, 4 = ISO-8859-1).
 */
public class CharsetUtil {
    /**
     * MIBENUMS[i] pairs with NAMES[i], so the two arrays must keep equal length and the same
     * order.
     */
    private static final int[] MIBENUMS = { 3, 4, 17, 106, 113, 1000, 1015, 2025, 2026 };
    private static final String[] NAMES = { "US-ASCII", "ISO-8859-1", "Shift_JIS", "UTF-8", "GBK",
            "ISO-10646-UCS-2", "UTF-16", "GB2312", "Big5" };

    public static String getCharsetName(int mibEnum) throws UnsupportedEncodingException {
        for (int i = 0; i < MIBENUMS.length; i++) {
            if (MIBENUMS[i] == mibEnum) {
                return NAMES[i];
            }
        }
        // An unlisted number throws rather than returning a default, so callers must handle the
        // checked exception.
        throw new UnsupportedEncodingException("Unknown charset " + mibEnum);
    }
}
