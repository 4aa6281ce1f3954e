package com.velrodex.sms;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Text of vCard fields: decode() undoes quoted-printable escapes ("=E5=BC=A0" -> the UTF-8 text
 * they spell; a soft line break "=" at a line end is dropped). Text without escapes is returned
 * unchanged.
 */
public class TextUtil {
    public static String decode(String text) {
        if (text == null || text.indexOf('=') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '=' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else if (bytes[i] == '=' && (i + 1 == bytes.length || bytes[i + 1] == '\r' || bytes[i + 1] == '\n')) {
                while (i + 1 < bytes.length && (bytes[i + 1] == '\r' || bytes[i + 1] == '\n')) {
                    i++;
                }
            } else {
                out.write(bytes[i]);
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }
}
