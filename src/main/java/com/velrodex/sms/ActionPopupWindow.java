package com.velrodex.sms;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * Popup window shown anchored to a view (QuickActionLayout) or as a loading popup.
 */
public class ActionPopupWindow extends PopupWindow {
    public ActionPopupWindow(Context context) {
        super(context);
    }
}
