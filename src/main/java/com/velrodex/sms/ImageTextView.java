/*
 * Places an image view before a text view in contentContainer, building each one only when the
 * superclass constructor left it null, then shows a bitmap with its url string as the text and
 * clears both on reset.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Presents an image beside a text, creating both views if they are missing.
 */
public class ImageTextView extends AttachmentEditorView {
    public ImageTextView(Context context) {
        this(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inserted at index 0 so the image comes before the text, which goes in at index 1.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            contentContainer.addView(imageView, 0);
        }

        if (textView == null) {
            textView = new TextView(getContext());
            // Zero width with weight 1 lets the text view take the width the other children leave
            // when the LinearLayout is horizontal.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            contentContainer.addView(textView, 1, params);
        }
    }

    @Override
    public void setImageBitmap(String url, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        textView.setText(url);
    }

    @Override
    public void reset() {
        imageView.setImageBitmap(null);
        textView.setText("");
    }

    @Override
    public void setVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
