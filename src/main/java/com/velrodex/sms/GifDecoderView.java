/*
 * ImageView that plays a decoded GIF on a background thread. setBytes or setInputStream builds a
 * GifDecoder, and startAnimation starts a thread that runs run(). That loop renders the selected
 * frame, posts it to the main thread, advances, and sleeps for the new frame's delay. The running
 * flag is shared between the UI thread and the animation thread and is checked between steps.
 * stopAnimation and clear lower it and interrupt the thread; clear also recycles the frame bitmap
 * and drops the decoder.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifDecoderView extends ImageView implements Runnable {
    private static final String TAG = "GifDecoderView";
    /**
     * Bound to the main looper so that posted frames call setImageBitmap on the UI thread.
     */
    private final Handler handler;
    private final Runnable showFrameRunnable;
    private final Runnable cleanupRunnable;
    private GifDecoder decoder;
    private Thread animationThread;
    private boolean running;
    /**
     * The same Bitmap instance the decoder redraws for every frame. It is written by the animation
     * thread and read on the main thread when a post runs.
     */
    private Bitmap frameBitmap;
    /**
     * Set while clear runs; a thread that starts during that time only posts cleanupRunnable.
     */
    private boolean cleared;

    public GifDecoderView(Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.showFrameRunnable = new Runnable() {
            public void run() {
                // Skips a null or already recycled bitmap, which is what this runnable sees if
                // clear recycled it after the post was queued.
                if (GifDecoderView.this.frameBitmap != null && !GifDecoderView.this.frameBitmap.isRecycled()) {
                    GifDecoderView.this.setImageBitmap(GifDecoderView.this.frameBitmap);
                }

            }
        };
        // Does the same reset as the end of clear, but on the main thread.
        this.cleanupRunnable = new Runnable() {
            public void run() {
                if (GifDecoderView.this.frameBitmap != null && !GifDecoderView.this.frameBitmap.isRecycled()) {
                    GifDecoderView.this.frameBitmap.recycle();
                }

                GifDecoderView.this.frameBitmap = null;
                GifDecoderView.this.decoder = null;
                GifDecoderView.this.animationThread = null;
                GifDecoderView.this.cleared = false;
            }
        };
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new Handler(Looper.getMainLooper());
        this.showFrameRunnable = new Runnable() {
            public void run() {
                if (GifDecoderView.this.frameBitmap != null && !GifDecoderView.this.frameBitmap.isRecycled()) {
                    GifDecoderView.this.setImageBitmap(GifDecoderView.this.frameBitmap);
                }

            }
        };
        this.cleanupRunnable = new Runnable() {
            public void run() {
                if (GifDecoderView.this.frameBitmap != null && !GifDecoderView.this.frameBitmap.isRecycled()) {
                    GifDecoderView.this.frameBitmap.recycle();
                }

                GifDecoderView.this.frameBitmap = null;
                GifDecoderView.this.decoder = null;
                GifDecoderView.this.animationThread = null;
                GifDecoderView.this.cleared = false;
            }
        };
    }

    /**
     * Parses the whole GIF synchronously on the caller's thread. An OutOfMemoryError leaves
     * decoder null, so canStartAnimation returns false.
     */
    public void setBytes(byte[] bytes) {
        this.decoder = new GifDecoder();

        try {
            this.decoder.read(bytes);
        } catch (OutOfMemoryError e) {
            this.decoder = null;
            Logger2.logError("GifDecoderView", e.getMessage(), e);
        }

    }

    public void setInputStream(InputStream stream, int length) {
        this.decoder = new GifDecoder();

        try {
            this.decoder.readStream(stream, length);
        } catch (OutOfMemoryError e) {
            this.decoder = null;
            Logger2.logError("GifDecoderView", e.getMessage(), e);
        }

    }

    /**
     * Sets running even when no thread starts, so isAnimating reports true. A thread is created
     * only when a decoder exists and no thread is held.
     */
    public synchronized void startAnimation() {
        this.running = true;
        if (this.canStartAnimation()) {
            this.animationThread = new Thread(this);
            this.animationThread.start();
        }

    }

    public boolean isAnimating() {
        return this.running;
    }

    /**
     * The interrupt wakes the thread from its sleep, and the lowered flag then ends both of its
     * loops.
     */
    public synchronized void stopAnimation() {
        this.running = false;
        if (this.animationThread != null) {
            this.animationThread.interrupt();
            this.animationThread = null;
        }

    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap.
     */
    public void clear() {
        this.running = false;
        this.cleared = true;
        this.stopAnimation();
        this.setImageBitmap(null);
        if (this.frameBitmap != null && !this.frameBitmap.isRecycled()) {
            this.frameBitmap.recycle();
        }

        this.frameBitmap = null;
        this.decoder = null;
        this.animationThread = null;
        this.cleared = false;
    }

    public boolean canStartAnimation() {
        return this.running && this.decoder != null && this.animationThread == null;
    }

    /**
     * The decoder is copied into a local so that clear nulling the field doesn't affect this loop.
     * Right after a read the selected index is -1, so the first getNextFrame returns null and
     * nothing is shown; advance then selects frame 0.
     */
    public void run() {
        if (this.cleared) {
            this.handler.post(this.cleanupRunnable);
        } else {
            GifDecoder decoder = this.decoder;
            int frameCount = decoder.getFrameCount();

            do {
                for (int i = 0; i < frameCount && this.running; ++i) {
                    try {
                        this.frameBitmap = decoder.getNextFrame();
                        // Checks the flag again after the decode so that a stop during rendering
                        // does not post a frame.
                        if (!this.running) {
                            break;
                        }

                        this.handler.post(this.showFrameRunnable);
                    } catch (Exception e) {
                    }

                    if (!this.running) {
                        break;
                    }

                    decoder.advance();

                    try {
                        // Because advance has already run, this is the delay of the frame shown
                        // next; it is 0 if that frame has no delay. An interrupt lands in the
                        // catch, and the running check ends the loop.
                        Thread.sleep((long) decoder.getNextDelay());
                    } catch (Exception e) {
                    }
                }
            } while (this.running);

        }
    }
}
