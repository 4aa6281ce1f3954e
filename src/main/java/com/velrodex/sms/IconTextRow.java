/*
 * Builds a horizontal row showing an icon followed by a text label, both taken from the
 * FileBrowserActivity.FileEntry passed in. The icon and the label share one set of wrap-content,
 * vertically centred layout params. setText and setIcon replace either part later.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextRow extends LinearLayout {
    private ImageView mIcon;
    private TextView labelView;

    public IconTextRow(Context context, FileBrowserActivity.FileEntry item) {
        super(context);
        // 0 is LinearLayout's horizontal orientation, which places the label to the right of the
        // icon.
        setOrientation(0);
        this.mIcon = new ImageView(context);
        this.mIcon.setImageDrawable(item.getIcon());
        this.mIcon.setPadding(0, 2, 5, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(this.mIcon, layoutParams);

        this.labelView = new TextView(context);
        this.labelView.setText(item.getText());
        addView(this.labelView, layoutParams);
    }

    public void setText(String text) {
        this.labelView.setText(text);
    }

    public void setIcon(Drawable drawable) {
        this.mIcon.setImageDrawable(drawable);
    }
}
