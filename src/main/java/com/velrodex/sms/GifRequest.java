/*
 * Image-view request for GIF content. It can carry raw GIF data, a cacheable flag and its own
 * completion listener, and it reads the inherited callback as a ByteGifCallback.
 */
package com.velrodex.sms;

public class GifRequest extends ImageViewRequest {
    /**
     * Kept separate from the inherited bytes field set through setBytes; setData also returns
     * nothing, so it ends a chain.
     */
    private byte[] data;
    private boolean cacheable = true;
    private ProgressReporter completionListener;

    public GifRequest(boolean skipCache) {
        super(skipCache);
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Casting fails with ClassCastException if a GifCallback that is not a ByteGifCallback was
     * stored.
     */
    public ByteGifCallback getCallback() {
        return (ByteGifCallback) this.callback;
    }

    public GifRequest setCallback(ByteGifCallback callback) {
        this.callback = callback;
        return this;
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public GifRequest setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public GifRequest setCompletionListener(ProgressReporter completionListener) {
        this.completionListener = completionListener;
        return this;
    }

    public ProgressReporter getCompletionListener() {
        return this.completionListener;
    }
}
