package com.velrodex.sms;

import android.net.Uri;

import java.util.Map;

/**
 * The audio item of a slide: what to play and the action the slideshow asks of it.
 */
public interface AudioItem extends SlideItem {
    Uri getDataUri();

    String getSrc();

    Map<String, ?> getExtras();

    Action getCurrentAction();

    int getSeekTo();
}
