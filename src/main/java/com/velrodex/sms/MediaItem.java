package com.velrodex.sms;

/**
 * A slide item that is laid out in a region of the slide.
 */
public interface MediaItem extends SlideItem {
    String getContentType();

    ItemLayout getLayout();

    boolean isText();

    boolean isImage();

    boolean isVideo();
}
