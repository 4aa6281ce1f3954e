package com.velrodex.sms;

/**
 * An AttachmentView whose text, image and video regions can be placed, and which reports its size.
 */
public interface ResizableView {
    interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    void setOnSizeChangedListener(SizeListener listener);

    void setImageRegion(int left, int top, int width, int height);

    void setTextRegion(int left, int top, int width, int height);

    void setVideoRegion(int left, int top, int width, int height);
}
