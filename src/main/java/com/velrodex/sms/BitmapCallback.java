/*
 * Extends GifCallback with delivery of a loaded bitmap to its image view.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface BitmapCallback extends GifCallback {
    void onBitmapLoaded(ImageView imageView, Bitmap bitmap);
}
