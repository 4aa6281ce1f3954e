/*
 * Plays an animated GIF by decoding it with GifDecoder and redrawing from a background thread. The
 * constructor or setSource reads the stream and shows frame 0. run then loops until release,
 * calling postInvalidate and sleeping frameDelay ms. Each onDraw draws the current bitmap and then
 * advances the decoder, taking the next frame and its delay, so the draw pass moves the animation
 * forward and the thread only sets the pace. release stops the loop and frees the bitmap and the
 * decoder.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.InputStream;

public class GifView extends View implements Runnable {
    private GifDecoder gifDecoder;
    private Bitmap currentBitmap;
    private int currentFrame;
    private int frameCount;
    /**
     * Delay in ms before the first redraw; after that each onDraw replaces it with the decoder's
     * delay for the current frame.
     */
    private int frameDelay = 1000;
    private int backgroundColor;
    Thread animThread = null;
    int parentWidth;
    /**
     * volatile, so the animation thread sees release's stop request.
     */
    private volatile boolean stopped = false;

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentBitmap != null) {
        	
        	// Draws at a 10 px inset on each side, which is the 20 px added to each dimension in
        	// onMeasure.
        	Rect rect = new Rect(10,10,currentBitmap.getWidth()+10,currentBitmap.getHeight()+10);
        
			canvas.drawBitmap(currentBitmap,null,rect,new Paint());
        }

        // The frame advances inside the draw pass, so each postInvalidate from run shows the next
        // frame.
        gifDecoder.advance();
        currentBitmap = gifDecoder.getNextFrame();
        frameDelay = gifDecoder.getDelay(gifDecoder.getCurrentFrameIndex());
    }

    public GifView(Context context, InputStream is) {
        this(context, is, Color.BLACK);
    }

    public GifView(Context context, InputStream is, int backgroundColor) {
        super(context);
        Logger2.logMessage("bmb", "gouzao");
        this.backgroundColor = backgroundColor;
        gifDecoder = new GifDecoder();
        gifDecoder.setBackgroundColor(this.backgroundColor);
        gifDecoder.readStream(is, 0);
        Logger2.logMessage("bmb", "is:" + is);
        currentFrame = 0;
        frameCount = gifDecoder.getFrameCount();
        Logger2.logMessage("bmb", "gifCount：" + frameCount);
        currentBitmap = gifDecoder.getFrame(0);
        Logger2.logMessage("bmb", "bmb：" + currentBitmap);
        animThread = new Thread(this);
        animThread.start();
    }

    public GifView(Context context, InputStream is, View view) {
        this(context, is, Color.BLACK);
        // Takes the view's measured width at the time of the call; it is 0 if that view has not
        // been measured yet.
        parentWidth = view.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the view to the bitmap plus the 10 px border on each side, ignoring the parent's
        // constraints.
        if (currentBitmap != null) {
            setMeasuredDimension(currentBitmap.getWidth() + 20, currentBitmap.getHeight() + 20);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * AT_MOST and EXACTLY both return the spec size; only UNSPECIFIED keeps the bitmap width.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = currentBitmap.getWidth();
        if (specMode == MeasureSpec.AT_MOST) {
            // Aways WRAP_CONTENT
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for the child.
            result = specSize;
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = currentBitmap.getHeight();
        if (specMode == MeasureSpec.AT_MOST) {
            // Aways WRAP_CONTENT
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for the child.
            result = specSize;
        }

        return result;
    }

    public void setBackGroundColor(int type) {
        if (gifDecoder != null) {
            Logger2.logMessage("bmb", "backgroundColor：" + type);
            gifDecoder.setBackgroundColor(type);
        }
    }

    /**
     * Replaces the decoder and restarts from frame 0. A new thread is started only if none is
     * held, so an already running loop simply carries on with the new frames.
     */
    public void setSource(InputStream is) {
        if (gifDecoder != null) {
            gifDecoder.release();
            gifDecoder = new GifDecoder();
        }

        gifDecoder.setBackgroundColor(backgroundColor);
        gifDecoder.readStream(is, 0);
        currentFrame = 0;

        frameCount = gifDecoder.getFrameCount();
        currentBitmap = gifDecoder.getFrame(0);

        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }
    
    /** Shows the GIF at uri (a slide's image item named src). */
    public void setGif(String src, android.net.Uri uri) {
        try {
            setSource(getContext().getContentResolver().openInputStream(uri));
        } catch (java.io.FileNotFoundException e) {
            Logger2.logMessage("", src + ": " + e);
        }
    }

    public Bitmap getFirstFrame() {
		Logger2.logMessage("bmb", "initBitmap()");
    	return gifDecoder.getFrame(0);
    }

    @Override
    public void run() {
        // Each pass requests a redraw, then waits the delay that the last onDraw set.
        while (!stopped) {
            try {
                postInvalidate();
                Thread.sleep(frameDelay);
                Logger2.logMessage("bmb", "run()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
    	
    	// The loop exits after its current sleep; clearing animThread lets a later setSource start
    	// a new thread.
    	stopped = true;
    	animThread = null;
    	
    	if(currentBitmap != null && !currentBitmap.isRecycled()){
    		currentBitmap.recycle();
    		currentBitmap = null;
    	}
    	if (  gifDecoder != null) {
    	    gifDecoder.release();
    	}
    }
}
