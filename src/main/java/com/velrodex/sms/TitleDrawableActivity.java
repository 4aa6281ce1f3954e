/*
 * Puts a close icon to the left of the title in edit mode and removes all title compound drawables
 * in normal mode, each after the base mode switch.
 */
package com.velrodex.sms;

import android.content.Context;

import com.velrodex.app.hcsmspad.R;

public abstract class TitleDrawableActivity extends BaseMultiModeFragment implements ModeListener {

    @Override
    public void onNormalMode(Context context) {
        super.onNormalMode(context);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public void onEditMode(Context context) {
        super.onEditMode(context);
        titleView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.string.dr_ic_close_line), null, null, null);
    }
}
