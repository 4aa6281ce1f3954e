/*
 * Extends ImageRequest with what a view-bound load needs: the target ImageView, a source Uri or
 * in-memory bytes, size limits, drawables for the placeholder, loading, error and failure states,
 * and a GifCallback that subclasses read back through casts. showBitmap and showDrawable write
 * straight into the stored ImageView, so setImageView must be called before them; otherwise they
 * throw NullPointerException.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class ImageViewRequest extends ImageRequest {
    private byte[] bytes;
    /**
     * Defaults stay in effect until the setters replace them; the setters store any value without
     * checking it.
     */
    private int maxWidth = 480;
    private int maxBytes = 230400;
    private Drawable errorDrawable;
    private Drawable loadingDrawable;
    private Drawable failureDrawable;
    private Uri uri;
    private ImageView imageView;
    private Drawable placeholder;
    /**
     * Protected so that BitmapRequest and GifRequest can store their narrower callback types here;
     * only one callback is held at a time, and the last set wins.
     */
    protected GifCallback callback;

    public ImageViewRequest(boolean skipCache) {
        super(skipCache);
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public ImageViewRequest setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public int getMaxBytes() {
        return this.maxBytes;
    }

    public ImageViewRequest setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
        return this;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public ImageViewRequest setImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public Uri getUri() {
        return this.uri;
    }

    public ImageViewRequest setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public ImageViewRequest setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public Drawable getPlaceholder() {
        return this.placeholder;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    public void setPlaceholder(Drawable placeholder) {
        this.placeholder = placeholder;
    }

    public Drawable getErrorDrawable() {
        return this.errorDrawable;
    }

    public ImageViewRequest setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    public ImageViewRequest setLoadingDrawable(Drawable loadingDrawable) {
        this.loadingDrawable = loadingDrawable;
        return this;
    }

    public Drawable getLoadingDrawable() {
        return this.loadingDrawable;
    }

    /**
     * Writes the same field as setErrorDrawable, so whichever is called later wins, and
     * getErrorDrawable returns that value.
     */
    public ImageViewRequest setFallbackDrawable(Drawable drawable) {
        this.errorDrawable = drawable;
        return this;
    }

    /**
     * Like any ImageView update, this must run on the main thread.
     */
    public ImageViewRequest showBitmap(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
        return this;
    }

    public ImageViewRequest showDrawable(Drawable drawable) {
        this.imageView.setImageDrawable(drawable);
        return this;
    }

    public ImageViewRequest setFailureDrawable(Drawable failureDrawable) {
        this.failureDrawable = failureDrawable;
        return this;
    }

    public Drawable getFailureDrawable() {
        return this.failureDrawable;
    }
}
