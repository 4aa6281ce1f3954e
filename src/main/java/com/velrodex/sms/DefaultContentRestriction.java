/*
 * Enforces message limits for attachments: it checks a total byte size against a limit and checks
 * MIME types against fixed lists. The dimension and duration checks accept everything. The limit
 * comes from AppHelper once setContext has given it a Context; otherwise the last stored value is
 * used. The context and the limit are static, so every instance shares them.
 */
package com.velrodex.sms;

import android.content.Context;

import java.util.ArrayList;

public class DefaultContentRestriction implements ContentRestriction {
    public static final int MAX_IMAGE_HEIGHT = 480;
    public static final int MAX_IMAGE_WIDTH = 640;

    /**
     * Default limit in bytes, 300 KB = 307200. checkMessageSize overwrites it on each call.
     */
    public static int maxMessageSize = 300 * 1024;

    private static final ArrayList<String> imageContentTypes = getImageContentTypes();
    private static final ArrayList<String> audioContentTypes = MimeTypes.getAudioTypes();
    private static final ArrayList<String> videoContentTypes = MimeTypes.getVideoTypes();

    private static final String PNG_MIME_TYPE = "image/png";
    private static final String GIF_MIME_TYPE = "image/gif";

    private static Context mContext;

    /**
     * Starts from MimeTypes.getImageTypes and appends PNG and GIF only if they are absent, so
     * neither appears twice.
     */
    public static ArrayList<String> getImageContentTypes() {
        ArrayList<String> mimeTypes = MimeTypes.getImageTypes();
        // Make sure PNG and GIF are in the list.
        if (mimeTypes.indexOf(PNG_MIME_TYPE) < 0) {
            mimeTypes.add(PNG_MIME_TYPE);
        }
        if (mimeTypes.indexOf(GIF_MIME_TYPE) < 0) {
            mimeTypes.add(GIF_MIME_TYPE);
        }
        return mimeTypes;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * AppHelper gives the limit in kilobytes, for example 500 becomes 512000 bytes. Without a
     * context, or if that lookup throws, the stored maxMessageSize is returned unchanged.
     */
    public static int getMaxMessageSize() {
        int size = maxMessageSize;

        if (mContext != null) {
            try {
                size = AppHelper.getMmsMaxSize(mContext) * 1024;
            } catch (Exception e) {
                // do nothing
            }
        }

        return size;
    }

    @Override
    public void checkMessageSize(int currentSize, int increaseSize) {
        if ((currentSize < 0) || (increaseSize < 0)) {
            throw new HcRuntimeException("Negative message size or increase size");
        }
        int total = currentSize + increaseSize;
        // Saving the result means a later failed lookup falls back to the last limit that was
        // read, not to 300 KB.
        maxMessageSize = getMaxMessageSize();

        // total < 0 catches int overflow: for example, Integer.MAX_VALUE plus 1 wraps to a
        // negative number. With a 307200-byte limit, current 300000 plus increase 10000 gives
        // 310000, which throws FatalHcException; exactly 307200 is allowed.
        if ((total < 0) || (total > maxMessageSize)) {
            throw new FatalHcException("Exceed message size limitation");
        }
    }

    @Override
    public void checkDimensions(int width, int height) {
    }

    @Override
    public void checkImageContentType(String type) {
        // A null type is an invalid argument (HcRuntimeException), while a type missing from the
        // list is a rejection (AbortHcException). The match is exact and case-sensitive, so
        // "IMAGE/PNG" is rejected.
        if (type == null) {
            throw new HcRuntimeException("Null content type to be check");
        }
        if (!imageContentTypes.contains(type)) {
            throw new AbortHcException("Unsupported image content type : " + type);
        }
    }

    @Override
    public void checkAudioContentType(String type) {
        if (type == null) {
            throw new HcRuntimeException("Null content type to be check");
        }
        if (!audioContentTypes.contains(type)) {
            throw new AbortHcException("Unsupported audio content type : " + type);
        }
    }

    @Override
    public void checkVideoContentType(String type) {
        if (type == null) {
            throw new HcRuntimeException("Null content type to be check");
        }
        if (!videoContentTypes.contains(type)) {
            throw new AbortHcException("Unsupported video content type : " + type);
        }
    }

    /** No duration limit, like checkDimensions. */
    @Override
    public void checkDurationLimit(int currentDuration, int increaseDuration) {
    }
}
