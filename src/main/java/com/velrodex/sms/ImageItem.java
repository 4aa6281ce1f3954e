package com.velrodex.sms;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The image item of a slide.
 */
public interface ImageItem extends MediaItem {
    String getSrc();

    Uri getUri();

    Bitmap getBitmap();

    boolean isVisible();
}
