/*
 * Hosts the area below a text input and shows at most one of two panels there: a TabPanelView of
 * tabs and buttons, or an EmojiTabBar, or neither. switchPanel adds and removes these children. A
 * bound checkable toggle selects the emoticon panel while checked, and keyboard, back-key and
 * configuration events also route through switchPanel. The tab panel appears only while showPanel
 * is true, and showPanel starts from a preference. bindToggle must run before
 * onSoftKeyboardChanged, handleBackPressed or rebuildPanels, because each of them dereferences the
 * toggle.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class InputPanelView extends FrameLayout {
    private EmojiTabBar emoticonPanel;
    private TabPanelView tabView;
    private OnChildClickListener listener;
    private EditText mEditText;
    private CheckableImageView checkableToggle;
    /**
     * Arguments to switchPanel; any value other than PANEL_TAB and PANEL_EMOTICON removes both
     * panels.
     */
    public static final int PANEL_TAB = 0;
    public static final int PANEL_EMOTICON = 1;
    public static final int PANEL_HIDDEN = 2;
    /**
     * Group positions that TabPanelView passes to OnChildClickListener for record-button and
     * video-button events.
     */
    public static final int EVENT_RECORD = 3;
    public static final int EVENT_VIDEO = 4;
    /**
     * Field initializers run after the FrameLayout super constructor, so getContext() already has
     * the context here.
     */
    private boolean showPanel = AppPreferences.isShowFilePanel(getContext());

    /**
     * Also stored so that rebuildPanels can hand it to the recreated tab panel.
     */
    public void setOnChildClickListener(OnChildClickListener listener) {
        this.listener = listener;
        emoticonPanel.setOnChildClickListener(listener);
        tabView.setOnChildClickListener(listener);
    }

    public InputPanelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        emoticonPanel = new EmojiTabBar(context);
        tabView = new TabPanelView(context);
        // Starts on the tab panel, which is added only if the preference allows it.
        switchPanel(PANEL_TAB);

    }

    public InputPanelView(Context context) {
        this(context, null);
    }

    public void setPanelShowControl(boolean show) {
        showPanel = show;
        // Nothing is switched before a toggle is bound or while it is checked; in that case the
        // new setting applies at the next switchPanel(PANEL_TAB).
        if (null != checkableToggle && !checkableToggle.isChecked()) {
            if (show) {
                switchPanel(PANEL_TAB);
            } else {
                switchPanel(PANEL_HIDDEN);
            }

        }
    }

    public void hideKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void showKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public void bindToggle(CheckableImageView checkableToggle, EditText et) {
        this.checkableToggle = checkableToggle;
        mEditText = et;
        this.checkableToggle.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView checkedView, boolean isChecked) {
                // Checking shows the emoticon panel and hides the keyboard. Unchecking shows the
                // tab panel with a reset tab in landscape, or hides both panels in portrait, and
                // then requests the keyboard.
                if (isChecked) {
                    switchPanel(PANEL_EMOTICON);
                    hideKeyboard(mEditText);
                } else {
                    if (AppHelper.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
                        switchPanel(PANEL_TAB);
                        tabView.resetTab();
                    } else {
                        switchPanel(PANEL_HIDDEN);
                    }

                    showKeyboard(mEditText);
                }
            }
        });
    }

    public void switchPanel(int position) {
        switch (position) {
            case PANEL_TAB:
                if (emoticonPanel.getParent() != null) {
                    removeView(emoticonPanel);
                }
                // The parent checks make repeated calls harmless, since a view that already has a
                // parent is neither re-added nor removed twice.
                if (showPanel && tabView.getParent() == null) {
                    addView(tabView);
                }
                break;
            case PANEL_EMOTICON:
                if (tabView.getParent() != null) {
                    removeView(tabView);
                }
                if (emoticonPanel.getParent() == null) {
                    addView(emoticonPanel);
                }
                break;
            default:
                if (emoticonPanel.getParent() != null) {
                    removeView(emoticonPanel);
                }
                if (tabView.getParent() != null) {
                    removeView(tabView);
                }
                break;
        }

    }

    public void onSoftKeyboardChanged(boolean softChange) {
        Logger2.logMessage("", "softChange:" + softChange);
        // When softChange is true, the toggle is unchecked and both panels are removed. When it is
        // false, the tab panel is restored with a reset tab only if no panel is currently
        // attached.
        if (softChange) {
            if (checkableToggle.isChecked()) {
                checkableToggle.setCheckedState(false);
            }
            switchPanel(PANEL_HIDDEN);

        } else if (getChildCount() == 0) {
            switchPanel(PANEL_TAB);
            tabView.resetTab();
        }

    }

    /**
     * Returns true when it used the back press, first by leaving the emoticon panel and otherwise
     * by clearing an active tab; false lets the caller handle back.
     */
    public boolean handleBackPressed() {
        if (checkableToggle.isChecked()) {
            checkableToggle.setCheckedState(false);
            switchPanel(PANEL_TAB);
            return true;
        } else if (tabView.isModeActive()) {
            tabView.resetTab();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The tab panel is recreated with its mode carried over through getMode and
     * applyConfiguration, while the emoticon panel is kept and told about the change.
     * removeAllViews first means switchPanel's parent checks re-add the proper child.
     */
    public void rebuildPanels(Configuration oldNew) {
        this.removeAllViews();
        int mode = tabView.getMode();
        tabView = new TabPanelView(getContext());
        tabView.setOnChildClickListener(listener);
        tabView.applyConfiguration(mode, oldNew);
        emoticonPanel.onConfigChanged(oldNew);
        if (checkableToggle.isChecked()) {
            switchPanel(PANEL_EMOTICON);
        } else {
            switchPanel(PANEL_TAB);
        }

    }

    /**
     * Shows the tab panel if allowed and selects a tab using TabPanelView's mode encoding.
     */
    public void showTab(int mode) {
        switchPanel(PANEL_TAB);
        tabView.selectTab(mode);
    }

    /**
     * For a tab click the returned View becomes the tab's content in TabPanelView; for button
     * events the return value is ignored.
     */
    public static interface OnChildClickListener {
        public View onChildClick(View parent, int groupPosition, View v, int childPosition);
    }
}
