/*
 * Draws a filled circle, red unless setCircleColor changes it, with its text centred inside, and
 * keeps itself square and just large enough for the text. Every setLayoutParams call rewrites
 * width and height through updateSize. Each setter posts relayoutTask to resize and redraw.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CircleTextView extends View {
    private final int initialColor = Color.WHITE;
    private final int textSizeFactor = 4;
    private String mText = "";
    private int mTextColor = 0xffffffff;
    private Paint circlePaint;
    private Paint textPaint;
    /**
     * Posted rather than run directly, so it executes on the UI thread after the current call.
     * Reapplying the layout params makes the parent remeasure with the new size.
     */
    private Runnable relayoutTask = new Runnable() {
        @Override
        public void run() {
            updateSize(getLayoutParams());
            setLayoutParams(getLayoutParams());
            invalidate();
        }
    };

    public CircleTextView(Context context) {
        super(context);
        initPaints(context);
    }

    void initPaints(Context context) {
        initTextPaint();
        initCirclePaint();
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius comes from the layout-param width set by updateSize, not the measured width,
        // and the centre is (radius, radius).
        float radius = getLayoutParams().width / 2;
        canvas.drawCircle(radius, radius, radius, circlePaint);
        if (!TextUtils.isEmpty(mText)) {
            Rect r = new Rect();
            textPaint.getTextBounds(mText, 0, mText.length(), r);
            // Subtracting the text bounds' centre from the view's centre centres the glyph box
            // rather than the baseline. For example, bounds centred at (10, -6) in a 40 px view
            // give a draw point of (10, 26).
            int x = getWidth() / 2 - r.centerX();
            int y = getHeight() / 2 - r.centerY();
            canvas.drawText(mText, x, y, textPaint);
        }

    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(AppHelper.getDensity() * textSizeFactor);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void initCirclePaint() {
        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
    }

    private int getTextWidth() {
        return (int) textPaint.measureText(mText);
    }

    private float getTextHeight() {
        return textPaint.getTextSize();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        updateSize(params);
        super.setLayoutParams(params);
    }

    private void updateSize(ViewGroup.LayoutParams params) {
        // Takes the larger of text size and measured width, then adds padding. For example, text
        // size 8 px and a measured width of 14 px give 14, plus 5 times density 2 is 24, so the
        // params become 24 by 24.
        params.width = (int) (getTextHeight() > getTextWidth() ? getTextHeight() : getTextWidth());
        params.width += 5 * AppHelper.getDensity();
        params.height = params.width;
    }

    public void setText(String text) {
        this.mText = text;
        post(relayoutTask);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        post(relayoutTask);
    }

    public String getText() {
        return this.mText;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        post(relayoutTask);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        post(relayoutTask);
    }

}
