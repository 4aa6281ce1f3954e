/*
 * Overlays a half-transparent percentage label on an ImageView to show progress. The image is
 * either created here, centre-cropped at wrap-content size, or an ImageView passed in and
 * stretched to fill the frame. Max width and height come from styled attributes only when inflated
 * from XML, and init applies them only when both are positive. setProgress shows the label below
 * 100 and hides it at 100 or above.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class ProgressImageView extends FrameLayout {

    private ImageView imageView;
    private TextView progressText;
    /**
     * Both max sizes must exceed this before they are applied to the ImageView.
     */
    private static final int DEFAULT = 0;
    private Context mContext;
    private boolean loading = false;
    private int maxWidth;
    private int maxHeight;

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Only stores the value; init is the only place it reaches the ImageView, so calling this
     * after construction does not change the image's bounds.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Passing null makes init create its own ImageView.
        init(context, (View) null);

    }

    /**
     * v must be an ImageView or the cast in init throws ClassCastException, and it must have no
     * parent yet or addView throws IllegalStateException; max sizes stay 0 here because no
     * attributes are read.
     */
    public ProgressImageView(Context context, View v) {
        super(context);
        init(context, v);
    }

    public ProgressImageView(Context context) {
        super(context);
        init(context, (View) null);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init(context, (View) null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 1 is read as max height and index 0 as max width; an attribute that is absent
        // yields 0, which leaves the bounds unset. The array must not be used after recycle.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.ImageViewStyleable.MaxIv);
        maxHeight = (int) a.getDimension(1, 0);
        maxWidth = (int) a.getDimension(0, 0);
        a.recycle();
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private void init(Context context, View v) {
        mContext = context;
        FrameLayout.LayoutParams lp;
        if (v == null) {
            imageView = new ImageView(context);
            lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);

        } else {
            imageView = (ImageView) v;
            lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            v.setLayoutParams(lp);
            addView(v);
        }
        if (maxHeight > DEFAULT && maxWidth > DEFAULT) {
            imageView.setMaxHeight(maxHeight);
            imageView.setMaxWidth(maxWidth);
            // With adjustViewBounds, the ImageView resizes itself to keep the image's aspect ratio
            // within the max limits.
            imageView.setAdjustViewBounds(true);
        }
        progressText = new TextView(context);
        progressText.setBackgroundColor(mContext.getResources().getColor(R.color.halftransparent));
        progressText.setTextColor(0xFFFFFFFF);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.textsize5));
        // Runs before addView so the label starts hidden.
        setUpLoading(false);
        // Added after the image, so it draws on top of it.
        addView(progressText);
    }

    public ImageView getImgView() {
        return imageView;
    }

    /**
     * Example: 42 shows "42%"; 100 sets the text to "100%" but hides the label. Negative values
     * also show the label.
     */
    public void setProgress(int progress) {
        if (progress < 100) {
            setUpLoading(true);
        } else {
            setUpLoading(false);
        }
        progressText.setText(progress + "%");
        // Copies this frame's last measured size into the label's params without requesting a
        // layout, so the size applies on the next layout pass and is 0 before the first measure.
        progressText.getLayoutParams().width = getMeasuredWidth();
        progressText.getLayoutParams().height = getMeasuredHeight();
    }

    private void setUpLoading(boolean loading) {
        this.loading = loading;
        if (this.loading) {
            progressText.setVisibility(View.VISIBLE);

        } else {
            progressText.setVisibility(View.GONE);

        }
    }
}
