/*
 * GifCallback variant that receives the raw GIF bytes together with the view that should show
 * them.
 */
package com.velrodex.sms;

public interface ByteGifCallback extends GifCallback {
    void onGifDecoded(GifDecoderView view, byte[] data);
}
