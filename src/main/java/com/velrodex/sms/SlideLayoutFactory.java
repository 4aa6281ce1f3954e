/*
 * Scans every slide once; the layout records whether any slide has text and whether any has an
 * image or video, so an empty list gives two false flags.
 */
package com.velrodex.sms;

/**
 * Builds the LayoutInfo of a SlideList from its slides.
 */
public class SlideLayoutFactory {
    public static LayoutInfo createLayoutInfo(SlideList slides) {
        boolean hasText = false;
        boolean hasMedia = false;
        for (int i = 0; i < slides.size(); i++) {
            Slide slide = slides.getSlide(i);
            hasText |= slide.hasText();
            hasMedia |= slide.hasImage() || slide.hasVideo();
        }
        return new LayoutInfo(hasText, hasMedia);
    }
}
