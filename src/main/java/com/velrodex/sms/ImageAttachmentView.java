/*
 * Shows an image attachment as a thumbnail with a close icon pinned to its top-right corner, and
 * opens the image in an external viewer when the view is tapped. The image source is an
 * ImageResizer supplied through setImageUri or setUriImg. Either setter drops the cached bitmap
 * and redraws, so the thumbnail is fetched lazily through getBitmapCache and held only by a soft
 * reference. getMmsData reuses one MessagePart per view and copies the current ImageResizer into
 * it on every call.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;

import java.lang.ref.SoftReference;

public class ImageAttachmentView extends FrameLayout {

    private ImageView contentImage;
    private ImageView deleteImage;
    /**
     * Null until setImageUri or setUriImg runs; the tap handler and getBitmap both dereference it,
     * so one of those setters must be called first.
     */
    private ImageResizer uriImage;
    /**
     * The bitmap may be reclaimed under memory pressure; get() then returns null while the
     * reference itself stays non-null, so getBitmap can return null without reloading.
     */
    private SoftReference<Bitmap> bitmapCache;
    private MessagePart mmsData;

    public ImageAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentImage = new ImageView(context);
        deleteImage = new ImageView(context);
        addView(contentImage);
        addView(deleteImage);

        lp.gravity = Gravity.CENTER;
        contentImage.setLayoutParams(lp);
        // Top and right padding of 6 pixels keep the picture off the corner where the close icon
        // is placed.
        contentImage.setPadding(0, 6, 6, 0);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lp2.gravity = Gravity.TOP | Gravity.RIGHT;
        deleteImage.setLayoutParams(lp2);
        deleteImage.setImageResource(R.drawable.ic_dialog_close);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                // The wildcard MIME type lets any image viewer answer the intent; if none is
                // installed, startActivity throws ActivityNotFoundException, which is not caught
                // here.
                i.setDataAndType(uriImage.getUri(), "image/*");
                getContext().startActivity(i);
            }
        });
    }

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageAttachmentView(Context context) {
        this(context, null, 0);
    }

    /**
     * The wrapper forwards the close icon's click, so v is deleteImage; a null listener is
     * accepted here but throws NullPointerException when the icon is tapped.
     */
    public void setOnDeleteClick(final OnClickListener listener) {
        deleteImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public ImageResizer getUriImage() {
        return uriImage;
    }

    public void setImageUri(Uri uri) {
        this.uriImage = new ImageResizer(getContext(), uri);
        refreshImage();
    }

    public void setUriImg(ImageResizer uriImg) {
        this.uriImage = uriImg;
        refreshImage();
    }

    public Bitmap getBitmap() {

        return getBitmapCache().get();
    }

    /**
     * A thumbnail is requested only when no reference exists, so each image source is loaded once
     * until refreshImage clears the cache.
     */
    private SoftReference<Bitmap> getBitmapCache() {
        if (bitmapCache == null) {

            Bitmap bitmap = uriImage.getThumbnail();
            bitmapCache = new SoftReference<Bitmap>(bitmap);
        }
        return bitmapCache;
    }

    private void refreshImage() {
        // Clearing first forces getBitmapCache to ask the new ImageResizer for a thumbnail instead
        // of returning the previous image.
        bitmapCache = null;
        Bitmap bitmap = getBitmap();
        contentImage.setImageBitmap(bitmap);
    }

    public MessagePart getMmsData() {

        if (mmsData == null) {
            // Created once and then updated in place, so callers holding an earlier result see the
            // latest ImageResizer too.
            mmsData = new MessagePart();
        }
        mmsData.setUriImage(this.getUriImage());
        return mmsData;
    }

}
