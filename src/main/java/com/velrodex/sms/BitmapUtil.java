package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtil {

    /**
     * A thumbnail at most size pixels wide and size * size pixels in all.
     */
    public static Bitmap decodeBitmap(String path, int size) {
        return decodeBitmap(path, size, size * size);
    }

    /**
     * Decodes at the largest power-of-two reduction that is at most maxWidth wide and has at most
     * maxPixels pixels; a limit of 0 or less is no limit.
     */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmapBytes(byte[] data, int maxWidth, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxPixels) {
        int sample = 1;
        while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
                || (maxPixels > 0 && (long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The EXIF rotation of an image file in degrees (0, 90, 180, 270), or -1 when none can be read.
     */
    public static int getExifOrientation(String path) {
        try {
            return toDegrees(new ExifInterface(path));
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getExifOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return toDegrees(new ExifInterface(in));
        } catch (Exception e) {
            return -1;
        }
    }

    private static int toDegrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
            case -1:
                return -1;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A copy turned clockwise by degrees, or null when there is no bitmap or no memory for it.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
