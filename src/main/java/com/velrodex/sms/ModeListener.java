package com.velrodex.sms;

/**
 * Implemented by screens that switch between normal and edit mode.
 */
public interface ModeListener extends BottomBarProvider {
    // called after switching between normal and edit mode
    public void onModeChanged();
    public boolean isEditMode();
}
