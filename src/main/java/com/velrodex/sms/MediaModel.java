/*
 * Holds one media attachment (URI, content type and file name) and loads type-specific metadata
 * while it is being constructed. For images, ImageResizer supplies the width, height and
 * orientation, and getBitmap later decodes a downsampled bitmap, rotates it and caches it behind a
 * soft reference. For audio, a content-resolver query fills the album and artist extras and can
 * replace the file name. The type checks compare against the wildcard strings themselves, ignoring
 * case, so a concrete type such as "image/png" counts as none of image, video or audio.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Model that represents multimedia data, including URI for the data, a content type, a file name, and width and height for images.
 */
public class MediaModel extends AttachmentModel {
    /**
     * Used as the limit for both width and height when choosing the downsampling factor.
     */
    private static final int MAX_BITMAP_DIMENSION = 480;

    // The content type of the media
    protected String contentType;

    // The file name of the media
    protected String fileName;

    /**
     * Filled only for images; they stay 0 for other types.
     */
    private int mWidth;
    private int mHeight;

    private Uri mUri;

    protected Context mContext;

    /**
     * Being a soft reference, the cached bitmap may be dropped by the garbage collector, and
     * getBitmap then decodes it again.
     */
    private SoftReference<Bitmap> cachedBitmap = new SoftReference<Bitmap>(null);
    /**
     * -1 means unknown; only a value above 0 makes getBitmap rotate.
     */
    private int orientation = -1;

    private final HashMap<String, String> extras;

    public MediaModel(Context context, String type, String fn, Uri res) {
        mContext = context;
        contentType = type;
        fileName = fn;
        mUri = res;
        extras = new HashMap<String, String>();
        // Must come after contentType and mContext are assigned, since it uses both to decide and
        // run the lookup.
        loadMetadata(res);
    }

    public MediaModel(Context context, String type, String fn, Uri res, int extraId, String extraData) {
        mContext = context;
        contentType = type;
        fileName = fn;
        mUri = res;
        extras = new HashMap<String, String>();
        // The int is stored as text, for example 3 becomes "3". These two keys are only ever
        // returned by getExtras for audio models.
        extras.put("extra_type", extraId + "");
        extras.put("extra_data", extraData);
        loadMetadata(res);
    }

    private void loadMetadata(Uri res) {
        if (isImage()) {
            ImageResizer resizer = new ImageResizer(mContext, res);
            mWidth = resizer.getWidth();
            mHeight = resizer.getHeight();
            orientation = resizer.getOrientation();
        } else if (isAudio()) {
            // A null projection returns every column. A missing DATA column makes
            // getColumnIndexOrThrow throw out of the constructor, though the finally block still
            // closes the cursor.
            Cursor c = mContext.getContentResolver().query(res, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        String album = null;
                        // Album and artist are optional: a missing column or an empty value just
                        // leaves that key out of extras.
                        try {
                            album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                        } catch (Exception e) {
                        }
                        if (!TextUtils.isEmpty(album))
                            extras.put("album", album);
                        String artist = null;
                        try {
                            artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                        } catch (Exception e) {
                        }
                        if (!TextUtils.isEmpty(artist))
                            extras.put("artist", artist);
                        // Keeps only the last path segment, e.g. "/sdcard/Music/a.mp3" -> "a.mp3".
                        // When a path is present, this replaces the name passed in.
                        if (path != null)
                            fileName = path.substring(path.lastIndexOf('/') + 1);
                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    public Uri getUri() {
        return mUri;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns true if this is an image attachment.
     */
    public boolean isImage() {
        if("image/*".equalsIgnoreCase(contentType)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true if this is a video attachment.
     */
    public boolean isVideo() {
        if("video/*".equalsIgnoreCase(contentType)){
            return true;
        }else{
            return false;
        }
    }


    public boolean isAudio() {
        if("audio/*".equalsIgnoreCase(contentType)){
            return true;
        }else{
            return false;
        }
    }

    public Bitmap getBitmap(){
        if (!isImage()) {
            return null;
        }

        Bitmap bitmap = cachedBitmap.get();
        if (bitmap == null) {
            bitmap = decodeBitmap(MAX_BITMAP_DIMENSION, getUri());
            // When rotation succeeds, the unrotated bitmap is recycled and replaced, so only one
            // copy stays in memory.
            if(orientation > 0){
                Bitmap tempBmp = BitmapUtil.rotateBitmap(bitmap, orientation);
                if(tempBmp != null){
                    if (bitmap != null&&!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = tempBmp;
                }
            }
            // A null result is cached as an empty reference, so the next call tries the decode
            // again.
            cachedBitmap = new SoftReference<Bitmap>(bitmap);
        }

        return bitmap;
    }

    /**
     * Returns null for any non-audio model. AudioAttachmentView.setMediaData reads this map, so it
     * must receive the map of an audio model.
     */
    public HashMap<String, String> getExtras(){
        if (isAudio())
            return extras;
        return null;
    }

    private Bitmap decodeBitmap(final int maxImageHeight, final Uri uri) {
        int inWidth = mWidth;
        int inHeight = mHeight;

        // Figure out how much to scale down by.
        int scale = 1;
        // The scale doubles until both sides fit. For example, 1600x1200 with a limit of 480 goes
        // through scale 1 and 2 and stops at 4, giving 400x300. If both sizes are 0, the scale
        // stays 1.
        while ((inWidth / scale) > maxImageHeight || (inHeight / scale) > maxImageHeight) {
            scale *= 2;
        }

        int outWidth = inWidth / scale;
        int outHeight = inHeight / scale;
        Logger2.logMessage("", "outWidth=" + outWidth + " outHeight=" + outHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Since scale is always a power of two, the decoder subsamples by exactly that factor.
        options.inSampleSize = scale;
        Bitmap b = null;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(is, null, options);
        } catch (final FileNotFoundException e) {
            Logger2.logError("", e.getMessage(), e);
            // A missing file or running out of memory gives null instead of throwing.
            return null;
        } catch (final OutOfMemoryError e) {
            Logger2.logError("", e.getMessage(), e);
            return null;
        } finally {
            // The stream is closed on every path, including both early returns, and a failure to
            // close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    Logger2.logError("", e.getMessage(), e);
                }
            }
        }
        return b;
    }

}
