/*
 * Callback contract for image loads: start a load into a view, report a failed key, and transform
 * a decoded bitmap before it is used.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface GifCallback {
    int START = 1;
    int MODE_BITMAP = 3;
    int MODE_BYTES = 2;

    void load(String url, String key, ImageView imageView);

    void onError(String key);

    Bitmap transform(Bitmap bitmap);
}
