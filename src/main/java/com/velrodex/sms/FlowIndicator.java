package com.velrodex.sms;

/**
 * Page indicator driven by a PagerEvents's scroll offsets and page-selection callbacks.
 */
public interface FlowIndicator extends PagerEvents.OnPageSelectedListener {

    void onScrolled(int horizontalOffset, int verticalOffset, int oldHorizontalOffset,
            int oldVerticalOffset);

    void setViewFlow(PagerEvents view);
    
    
    int getCurrentSelectedPosition();

}
