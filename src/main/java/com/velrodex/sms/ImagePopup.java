package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * Shows an attached picture in a popup over the view it was opened from; a touch outside closes it.
 */
public class ImagePopup {
    private final View anchor;
    private final ImageView imageView;
    private final PopupWindow popup;

    public ImagePopup(Context context, View anchor) {
        this.anchor = anchor;
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        popup = new PopupWindow(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(AppHelper.getDrawableByName("stab_bg"));
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void show() {
        popup.showAsDropDown(anchor);
    }
}
