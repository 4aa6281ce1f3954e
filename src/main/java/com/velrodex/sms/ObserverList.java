package com.velrodex.sms;

/**
 * The layout model of a SlideList: its listeners are the list's own (SlideList passes them on), and
 * it gives the size of the slideshow's layout.
 */
public class ObserverList extends AttachmentModel {
    private int layoutWidth;
    private int layoutHeight;

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    /** The region media items are laid out in: the whole layout, the image fitted inside. */
    public ItemLayout getMediaRegion() {
        return new ItemLayout(0, 0, layoutWidth, layoutHeight, "meet");
    }

    public void setLayoutSize(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
        notifyModelChanged(true);
    }
}
