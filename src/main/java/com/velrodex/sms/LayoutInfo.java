package com.velrodex.sms;

/**
 * What a slideshow's layout has to hold: whether any slide has text and whether any has an image
 * or a video (SlideLayoutFactory works it out from the slides).
 */
public class LayoutInfo {
    public final boolean hasText;
    public final boolean hasMedia;

    public LayoutInfo(boolean hasText, boolean hasMedia) {
        this.hasText = hasText;
        this.hasMedia = hasMedia;
    }
}
