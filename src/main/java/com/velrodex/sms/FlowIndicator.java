package com.velrodex.sms;

/**
 * Page indicator driven by a PageLib's scroll offsets and page-selection callbacks.
 */
public interface FlowIndicator extends PageLib.OnPageSelectedListener {

    void onScrolled(int horizontalOffset, int verticalOffset, int oldHorizontalOffset,
            int oldVerticalOffset);

    void setViewFlow(PageLib view);
    
    
    int getCurrentSelectedPosition();

}
