package com.velrodex.sms;

import android.content.Context;
import android.widget.ImageView;

/**
 * The still-image view of a full-screen page (ImagePagerActivity): BitmapLoader shows the decoded
 * bitmap in it, as GifDecoderView is the view of a GIF page.
 */
public class BitmapImageView extends ImageView {

    public BitmapImageView(Context context) {
        super(context);
    }
}
