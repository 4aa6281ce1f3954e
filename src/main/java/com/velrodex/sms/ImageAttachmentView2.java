/*
 * Image attachment editor whose content is a single ImageView: setImageBitmap shows the given
 * bitmap, reset clears it, and the boolean setVisibility maps to GONE or VISIBLE.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

// Image attachment editor.
public class ImageAttachmentView2 extends AttachmentEditorView {

    public ImageAttachmentView2(final Context context) {
        this(context, null);
    }

    public ImageAttachmentView2(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Assigns the inherited imageView field; setContentView then makes it the container's only
        // child.
        imageView = new ImageView(context);
        setContentView(imageView);
    }

    @Override
    public void setImageBitmap(final String fileName, final Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void reset() {
        imageView.setImageDrawable(null);
    }

    @Override
    public void setVisibility(boolean visible) {
        // false maps to GONE, so a hidden editor takes no layout space; this calls the int
        // overload from View, not itself.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
