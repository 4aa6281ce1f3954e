/*
 * Draws one Path as a white, 12-pixel, anti-aliased stroke, and onDraw renders it as it stands.
 * startSpinner clears the path and for one second adds arcs of growing sweep. When that animator
 * ends it calls startDrawAnimation, which over 300 ms extends the same path with two straight
 * segments: from the left middle down to the bottom centre, then up to the top right. The three
 * boolean flags carry segment state between the update and end callbacks. Sizes come from
 * getLayoutParams(), so the params must hold pixel width and height.
 */
package com.velrodex.sms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ProgressArcView extends View {

    private Paint mPaint    = new Paint();
    private Path  mPath     = new Path();
    private float mProgress;
    private static final int STROKE_WIDTH = 12;

    private boolean firstSegmentDone;
    private boolean secondSegmentDone;
    private static final boolean DEBUG = false;


    private boolean moveStarted;
    private ValueAnimator spinnerAnimator;
    private ValueAnimator drawAnimator;

    public ProgressArcView(Context context) {
        super(context);
        init();
    }

    public ProgressArcView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
    }

    public void startSpinner() {
        // Cancels whichever animators exist and resets the path, so a restart begins from an empty
        // drawing.
        if (spinnerAnimator!=null||drawAnimator!=null){
            if (spinnerAnimator!=null){
                spinnerAnimator.cancel();
            }
            if (drawAnimator!=null){
                drawAnimator.cancel();
            }
        }
        mPath.reset();
       spinnerAnimator = ValueAnimator.ofFloat(0, 360);
        spinnerAnimator.setInterpolator(new LinearInterpolator());
        spinnerAnimator.setDuration(1000);
        spinnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                // addArc appends a new arc each frame without clearing, starting at 90 degrees
                // inside a 20-pixel inset, so the successive sweeps stack onto the path.
                mPath.addArc(20, 20, getWidth() - 20, getHeight() - 20, 90, mProgress);
                postInvalidate();
            }
        });
        spinnerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startDrawAnimation();
            }
        });
        spinnerAnimator.start();
    }

    public void startDrawAnimation() {
        int width = getLayoutParams().width;
        int height = getLayoutParams().height;

        moveStarted =false;
        firstSegmentDone = false;
        secondSegmentDone = false;
        // The steps run as integers from 0 to 10. Steps up to 5 map to first-segment fractions 0
        // to 1, and steps 6 to 10 map to second-segment fractions 0.2 to 1.
        drawAnimator = ValueAnimator.ofInt(0, 10);
        drawAnimator.setInterpolator(new LinearInterpolator());
        drawAnimator.setDuration(300);
        drawAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public int lastProgress;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                logDebug("progress=" + progress);
                // Draws when the step has advanced, or while lastProgress is still 0, so repeated
                // frames at step 0 each add a point.
                if (progress - lastProgress >= 1||lastProgress==0) {
                    if (progress <= 5) {
                        drawFirstSegment(progress * 1.0f / 5);
                    } else {
                        drawSecondSegment((progress - 5) * 1.0f / 5);
                    }
                    lastProgress = progress;
                }
            }
        });

        drawAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Finishing both segments at fraction 1 completes the path even if frames were
                // skipped. The early returns skip the first segment once the second is done, and
                // skip the second once it is done itself.
                drawFirstSegment(1);
                drawSecondSegment(1);
            }
        });
        drawAnimator.start();
    }

    private void drawFirstSegment(float value) {
        int width = getLayoutParams().width;
        int height = getLayoutParams().height;
        float startX = STROKE_WIDTH;
        float startY = height / 2;
        int endY = height - STROKE_WIDTH;

        // Y runs linearly from mid-height to the height minus the stroke, and X from the stroke
        // width to half the width; for example, a 100x100 view gives (12,50) at 0 and (50,88) at
        // 1.
        float tempY = startY + (endY - startY) * value;
        float tempX = STROKE_WIDTH + (endY - startY) / (endY - startY) * value * (width / 2 - STROKE_WIDTH);

        logDebug("percent=" + value + " temx=" + tempX + " tempY=" + tempY + " endx=" + width/2+ " endY=" + endY);
        // The first call places the pen at the start point; later calls only add lines.
        if (!moveStarted){
            mPath.moveTo(startX, startY);
            moveStarted = true;
        }
        if (value==1&&secondSegmentDone){
            return;
        }

        if (value==1){
            firstSegmentDone = true;
        }
        mPath.lineTo(tempX, tempY);
        postInvalidateDelayed(10);
    }

    private void drawSecondSegment(float percent) {
        if (!firstSegmentDone){
            // Makes sure the first segment reaches its end point before the second segment starts.
            drawFirstSegment(1);
        }
        float startX = getLayoutParams().width - STROKE_WIDTH;;
        float startY = getLayoutParams().width/2;
        float endY = getLayoutParams().height - STROKE_WIDTH;

        // The X expression reduces to startX minus (startX minus width/2) times (1 minus percent).
        // For a 100x100 view, percent 0 gives (50,88), 0.5 gives (69,50) and 1 gives (88,12), with
        // percent 1 set directly.
        float tempY = endY - (endY - STROKE_WIDTH) * percent;
        float tempX;
        if (percent==1){
            tempX = startX;
        }else {
            tempX = startX-(startX-startY)/((endY - STROKE_WIDTH)/((endY - STROKE_WIDTH) - (endY - STROKE_WIDTH) * percent));
        }



        logDebug("percent=" + percent + " temx=" + tempX + " tempY=" + tempY + " endx=" + startX + " endY=" + STROKE_WIDTH);
        if (percent==1&&secondSegmentDone){
            return;
        }

        if (percent==1){
            secondSegmentDone = true;
        }
        mPath.lineTo(tempX, tempY);
        postInvalidateDelayed(10);
    }


    private void logDebug(String msg){
        // DEBUG is a compile-time false, so these messages are never logged.
        if(DEBUG){
            Logger2.logMessage("",msg);
        }
    }
}
