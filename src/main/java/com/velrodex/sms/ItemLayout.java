package com.velrodex.sms;

/**
 * The region of a slide an item is laid out in (layout units), and how an image fits it.
 */
public class ItemLayout extends AttachmentModel {
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final String fit;

    public ItemLayout(int left, int top, int width, int height, String fit) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fit = fit;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFit() {
        return fit;
    }
}
