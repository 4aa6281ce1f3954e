package com.velrodex.sms;

import android.content.Context;
import android.net.Uri;

/**
 * The image item of a slide (the picture at uri, shown in region).
 */
public class ImageMedia extends RegionMediaModel implements ImageItem {

    public ImageMedia(Context context, Uri uri, ItemLayout region) throws ChainedException {
        super(context, MediaType.IMAGE, null, "image/*", uri, region);
    }

    @Override
    public void handleEvent(MediaEvent event) {
        if (event.getType().equals("SmilMediaStart")) {
            mVisible = true;
        } else if (mFill != 1) {
            mVisible = false;
        }
        notifyModelChanged(false);
    }
}
