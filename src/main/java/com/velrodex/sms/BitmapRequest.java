/*
 * Image-view request whose callback is read back as a BitmapCallback; the cast fails if another
 * GifCallback type was stored.
 */
package com.velrodex.sms;

public class BitmapRequest extends ImageViewRequest {
    public BitmapRequest(boolean skipCache) {
        super(skipCache);
    }

    public BitmapCallback getBitmapCallback() {
        return (BitmapCallback) this.callback;
    }

    public BitmapRequest setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
        return this;
    }
}
