/*
 * Draws a chat-bubble background behind its children when setCustomShape(true, ...) has been
 * called: a rounded rectangle with a top-to-bottom gradient, plus a small curved tail below on the
 * left or right. Otherwise onDraw is the plain LinearLayout one. Before the custom shape is drawn,
 * setCurrentStyle must give the gradient colors, setCurrentShapeAng the side, and setShapeColors
 * the left and right color pairs. Those pairs are static, so every instance shares the last colors
 * set. Padding is set from the side to leave room for the tail.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShapedLinearLayout extends LinearLayout {


    public static final int SHAPE_LEFT = 0;
    public static final int SHAPE_RIGHT = 1;
    /**
     * Gradient colors for the bubble body; the tail takes its color from leftColors or rightColors
     * instead.
     */
    public int[] currentStyle;
    /**
     * Static, so setShapeColors on any instance replaces the colors for all of them; each array
     * always holds exactly two entries.
     */
    public static int[] leftColors;
    public static int[] rightColors;
    private Path mPath;
    private Path leftShapePath;
    private Path rightShapePath;
    private GradientDrawable backgroundDrawable;
    /**
     * Compared only with SHAPE_LEFT; any other value draws the right-hand variant.
     */
    private int currentShapeAng;
    private Rect mRect;
    private Paint mPaint;
    private boolean customShape = false;

    public ShapedLinearLayout(Context context) {
        super(context);
    }

    public ShapedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String shapeText;

    public boolean isCustomShape() {
        return customShape;
    }

    public void setCustomShape(boolean customShape, String shapeText) {
        this.customShape = customShape;
        this.shapeText = shapeText;
    }

    public void setShapeColors(Context mContext, boolean isleft2, int leftColor1, int leftColor2, boolean isRight2,
            int rightColor1, int rightColor2) {
        // Example: isleft2 false with leftColor1 red gives {red, red}, so onDraw can always read
        // index 1.
        if (isleft2) {
            leftColors = new int[] { leftColor1, leftColor2 };
        } else {
            leftColors = new int[] { leftColor1, leftColor1 };
        }

        if (isRight2) {
            rightColors = new int[] { rightColor1, rightColor2 };
        } else {
            rightColors = new int[] { rightColor1, rightColor1 };
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (!customShape) {
            super.onDraw(canvas);
            return;
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (currentShapeAng == SHAPE_LEFT) {
            // The left body starts 5 px left of the left padding and stops at the bottom padding.
            // With padding 10 and a 200 by 80 view, the rect is (5, 0, 200, 70).
            mRect = new Rect(getPaddingLeft() - 5, 0, getWidth(), getHeight() - getPaddingBottom());

        } else {
            // The right body reaches 2 px into the right padding: with the same sizes, the rect is
            // (0, 0, 192, 70).
            mRect = new Rect(0, 0, getWidth() - getPaddingRight() + 2, getHeight() - getPaddingBottom());
        }

        mPath = new Path();

        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, currentStyle);
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setDither(true);

        backgroundDrawable.setGradientRadius((float) (Math.sqrt(5) * 200));
        backgroundDrawable.setBounds(mRect);
        backgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        if (currentShapeAng == SHAPE_LEFT) {

            applyCornerRadii(backgroundDrawable, 12, 12, 12, 12);
        } else {

            applyCornerRadii(backgroundDrawable, 12, 12, 12, 12);
        }
        // Children are drawn later by dispatchDraw, so the bubble stays behind them.
        backgroundDrawable.draw(canvas);

        // arrow tip below the bubble
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The tail is a solid fill in the second color of the side's pair, so it blends with the
        // body only when currentStyle ends in that same color.
        if (currentShapeAng == SHAPE_LEFT) {
            paint.setColor(leftColors[1]);
        } else {
            paint.setColor(rightColors[1]);
        }

        canvas.drawPath(createArrowPath(currentStyle), paint);

        super.onDraw(canvas);
    };

    /**
     * right_b starts 3 px above the body's bottom, so the tail overlaps the body. With height 80
     * and bottom padding 10, right_b is 67 and the tip reaches 77, 7 px into the padding. The path
     * is left open, but the default fill paint closes it when drawn. The right branch mirrors the
     * left from width minus right padding.
     */
    private Path createArrowPath(int[] mColors) {
        Path mPath = new Path();
        int right_b = getHeight() - getPaddingBottom() - 3;

        if (currentShapeAng == SHAPE_LEFT) {

            mPath.moveTo(0 + getPaddingLeft() + 15, right_b);
            mPath.cubicTo(0 + getPaddingLeft() + 16, right_b + 3, 0 + getPaddingLeft() + 7, right_b + 5 + 1, 0
                    + getPaddingLeft() + 3, right_b + 9 + 1);
            mPath.cubicTo(0 + getPaddingLeft() + 20, right_b + 9 - 1, 0 + getPaddingLeft() + 25, right_b + 4, 0
                    + getPaddingLeft() + 35, right_b + 1 - 1);
        } else {

            mPath.moveTo(getWidth() - getPaddingRight() - 15, right_b);
            mPath.cubicTo(getWidth() - getPaddingRight() - 16, right_b + 3, getWidth() - getPaddingRight() - 7,
                    right_b + 5 + 1, getWidth() - getPaddingRight() - 3, right_b + 9 + 1);
            mPath.cubicTo(getWidth() - getPaddingRight() - 20, right_b + 9 - 1, getWidth() - getPaddingRight() - 25,
                    right_b + 4, getWidth() - getPaddingRight() - 35, right_b + 1 - 1);
        }
        return mPath;
    }

    /**
     * Each corner's x and y radius get the same value; GradientDrawable reads the four pairs
     * clockwise from top-left, so the third argument sets bottom-right and the fourth bottom-left.
     */
    static void applyCornerRadii(GradientDrawable bd, float tl, float tr, float bl, float br) {
        final float[] r = new float[8];
        r[0] = r[1] = tl;
        r[2] = r[3] = tr;
        r[4] = r[5] = bl;
        r[6] = r[7] = br;
        bd.setCornerRadii(r);
    }

    private boolean sameColors(int[] colors1, int[] colors2) {
        return (colors1[0] == colors2[0] && colors1[1] == colors2[1]);
    }

    public int[] getCurrentStyle() {
        return currentStyle;
    }

    public void setCurrentStyle(int[] currentStyle) {
        this.currentStyle = currentStyle;

    }

    public int getCurrentShapeAng() {
        return currentShapeAng;
    }

    public void setCurrentShapeAng(int currentShapeAng) {

        this.currentShapeAng = currentShapeAng;

        if (currentShapeAng == SHAPE_LEFT) {
            // Bottom padding of 10 holds the tail and the top of 2 keeps content near the edge;
            // setPadding also triggers a new layout.
            this.setPadding(10, 2, 10, 10);
        } else {
            this.setPadding(10, 2, 10, 10);

        }
    }

}
