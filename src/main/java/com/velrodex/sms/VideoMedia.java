package com.velrodex.sms;

import android.content.Context;
import android.net.Uri;

/**
 * The video item of a slide: the video at uri, played in region. It handles playback events as
 * AudioMedia does (SlideshowPresenter plays video items as AudioMedia); its duration is read on
 * creation.
 */
public class VideoMedia extends AudioMedia {

    public VideoMedia(Context context, Uri uri, ItemLayout region) throws ChainedException {
        super(context, null, "video/*", uri, region);
        onMediaInfoRead();
    }
}
