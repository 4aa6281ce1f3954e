package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button with a checked state, toggled by a click. With the true lock on, a click on a
 * checked item keeps it checked and reports it checked again. With smile icons on, the checked
 * state is also shown as the selected state, which the tab icon selectors draw. setCheckedState
 * changes the state without telling the listener.
 */
public class CheckableImageView extends ImageView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageView view, boolean checked);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;
    private boolean trueLock = false;
    private boolean smileIcons = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setCheckedState(checked);
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    public void setCheckedState(boolean checked) {
        this.checked = checked;
        if (smileIcons) {
            setSelected(checked);
        }
        refreshDrawableState();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public void setTrueLock(boolean trueLock) {
        this.trueLock = trueLock;
    }

    public void setSmileIcons(boolean smileIcons) {
        this.smileIcons = smileIcons;
    }

    @Override
    public boolean performClick() {
        setChecked(trueLock || !checked);
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
