/*
 * Shows a tab bar whose checked tab displays content supplied by the listener, plus a second pager
 * screen with camera, hold-to-record and video buttons. Every user action goes to one
 * InputPanelView.OnChildClickListener as (parent, group, view, child) codes, and the View returned
 * for a tab click becomes the content area's child. The record button runs a small touch state
 * machine with a delayed start, enter and leave reports while the finger moves, and a release that
 * says whether the gesture ended inside a screen-centred square. getMode and
 * selectTab/applyConfiguration share one integer encoding of screen and tab, so a rebuilt panel
 * can restore the selection.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

public class TabPanelView extends FrameLayout {

    private TabBarView tabBar;
    private LinearLayout contentLayout;
    private PagerEvents screenSwitcher;
    private ImageView cameraButton, recordButton, videoButton;
    private InputPanelView.OnChildClickListener onChildClickListener;
    /**
     * Time of the last recording start. It is also set in initViews, so a hold within 500 ms of
     * construction does not start recording.
     */
    private long lastTouchTime;
    // 1 while the finger is inside the record area, 0 outside, -1 before the first move
    private int touchDirection = -1;
    /**
     * Set on up or cancel so that a still-pending 100 ms delayed start does nothing once the
     * finger has lifted.
     */
    private boolean touchReleased = false;

    public TabPanelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public TabPanelView(Context context) {
        this(context, null);
    }

    public void setOnChildClickListener(InputPanelView.OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    /**
     * Tab 2 on the second screen is encoded as -98, and 100 + (-98) gives back 2; non-negative
     * modes select a tab on the first screen.
     */
    public void selectTab(int mode) {
        // modes below -10 belong to the second screen (see getMode)
        if (mode < -10) {
            screenSwitcher.setStaticScreen(1);
            tabBar.setActiveViewState(100 + mode);
        } else {
            tabBar.setActiveView(mode);
        }

    }

    public boolean isModeActive() {
        // True only on the first screen with a selected position of 0 or more, because
        // second-screen modes are near -100.
        return getMode() > -1;
    }

    public void resetTab() {
        tabBar.resetSelection();
    }

    public int getMode() {
        // Screen 0 returns the tab position itself and any other screen returns position minus
        // 100, which keeps the two ranges apart around the -10 threshold.
        return (screenSwitcher.getCurrentScreen() == 0) ? 0 + tabBar.getSelectedPos() : -100 + tabBar.getSelectedPos();
    }

    /**
     * Uses the same decoding as selectTab; newConf is not read.
     */
    public void applyConfiguration(int mode, Configuration newConf) {
        if (mode < -10) {
            screenSwitcher.setStaticScreen(1);
            tabBar.setActiveViewState(100 + mode);

        } else {
            tabBar.setActiveView(mode);
        }
    }

    private void initViews() {
        // Children come from the superview layout inflated into this view, and the ids looked up
        // below must exist in it.
        LayoutInflater.from(getContext()).inflate(R.layout.superview, this, true);
        tabBar = (TabBarView) findViewById(R.id.stab_one);
        // Checking a tab hides the keyboard and shows the view the listener returns for group 0
        // and the tab position; unchecking clears the content area. Nothing happens without both a
        // button and a listener.
        tabBar.setOnItemClickListener(new TabBarView.OnItemCheckListener() {
            @Override
            public void onItemChecked(int pos, CheckableImageView button) {
                if (button != null && onChildClickListener != null) {
                    if (button.isChecked()) {
                        hideKeyboard(button);
                        View contentView = onChildClickListener.onChildClick(null, 0, button, pos);
                        setContentView(contentView);
                    } else {
                        setContentView(null);

                    }
                }
            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.tab_content);
        screenSwitcher = (PagerEvents) findViewById(R.id.stab_widget);
        cameraButton = (ImageView) findViewById(R.id.tab_camera);
        recordButton = (ImageView) findViewById(R.id.tab_record);
        videoButton = (ImageView) findViewById(R.id.tab_video);

        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChildClickListener != null) {
                    // Camera clicks are reported as group 2, child 0.
                    onChildClickListener.onChildClick(TabPanelView.this, 2, v, 0);
                }
            }
        });
        lastTouchTime = System.currentTimeMillis();
        // The square is computed once, from the screen size at construction. It stays the same
        // until a new TabPanelView is built, as InputPanelView.rebuildPanels does.
        final Rect fixRect = getRecordRect();
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                Logger2.logMessage("", "setOnTouchListener:" + event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchReleased = false;
                        touchDirection = -1;
                        // The start waits 100 ms and fires only if the pager is not being touched,
                        // the finger is still down and at least 500 ms have passed since the
                        // previous start; it then locks pager scrolling and reports child code 0.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (!screenSwitcher.getTouchState() && !touchReleased && (lastTouchTime < 0 || System.currentTimeMillis() - lastTouchTime >= 500)) {
                                    screenSwitcher.setTabNotScroll(true);
                                    recordButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_mic_pressed"));
                                    if (onChildClickListener != null) {
                                        onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_RECORD, v, 0);
                                    }
                                    lastTouchTime = System.currentTimeMillis();
                                }

                            }
                        }, 100);

                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        // Release reports child 2 (with a null parent) inside the square and child
                        // 1 outside, whether or not the delayed start fired, and then unlocks
                        // pager scrolling.
                        touchReleased = true;
                        recordButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_mic_normal"));
                        // Raw coordinates are screen-relative, matching the rect from
                        // getRecordRect.
                        int rawX = (int) (event.getRawX());
                        int rawY = (int) (event.getRawY());
                        if (isInsideRect(fixRect, rawX, rawY)) {
                            Logger2.logMessage("", "MotionEvent.ACTION_UP true:" + touchDirection);

                            if (onChildClickListener != null) {
                                onChildClickListener.onChildClick(null, InputPanelView.EVENT_RECORD, v, 2);
                            }
                        } else {

                            Logger2.logMessage("", "MotionEvent.ACTION_UP false:" + touchDirection);

                            if (onChildClickListener != null) {
                                onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_RECORD, v, 1);
                            }
                        }
                        screenSwitcher.setTabNotScroll(false);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        int rawX = (int) (event.getRawX());
                        int rawY = (int) (event.getRawY());
                        // Moves report only transitions, 3 on entering the square and 4 on leaving
                        // it; the initial -1 makes the first move always report one of them.
                        if (isInsideRect(fixRect, rawX, rawY)) {
                            Logger2.logMessage("", "MotionEvent.ACTION_MOVE ture:" + touchDirection);
                            if (touchDirection == -1 || touchDirection == 0) {
                                touchDirection = 1;
                                if (onChildClickListener != null) {
                                    onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_RECORD, v, 3);
                                }
                            }
                        } else {
                            Logger2.logMessage("", "MotionEvent.ACTION_MOVE flase:" + touchDirection);
                            if (touchDirection == -1 || touchDirection == 1) {

                                touchDirection = 0;
                                if (onChildClickListener != null) {
                                    onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_RECORD, v, 4);
                                }
                            }
                        }
                    }
                    break;
                    // Cancel is reported with the same child code 3 as entering the square, and
                    // pager scrolling is unlocked.
                    case MotionEvent.ACTION_CANCEL: {
                        touchReleased = true;
                        recordButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_mic_normal"));
                        if (onChildClickListener != null) {
                            onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_RECORD, v, 3);
                        }
                        screenSwitcher.setTabNotScroll(false);
                    }
                    break;

                }

                // Returning true consumes every event, so the button keeps receiving the whole
                // gesture.
                return true;
            }

        });
        videoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChildClickListener != null) {
                    onChildClickListener.onChildClick(TabPanelView.this, InputPanelView.EVENT_VIDEO, v, 0);
                }
            }
        });

        // Returning to the first screen restores the tab selection; any other screen clears the
        // content area.
        screenSwitcher.setOnViewSwitchListener(new PagerEvents.OnViewSwitchListener() {
            @Override
            public void onViewSwitched(View newView, int index) {

                if (index == 0) {
                    tabBar.restoreSelection();
                } else {
                    setContentView(null);
                }

            }
        });

        applyTheme();
    }

    private Rect getRecordRect() {
        int widthPixels = AppHelper.getScreenWidth(getContext());
        int heightPixels = AppHelper.getScreenHeight(getContext());
        // The side is 160 dp, so at density 2 it is 320 px, and on a 1080 x 1920 screen the square
        // spans x 380-700 and y 800-1120.
        int r = (int) (80 * 2 * AppHelper.getDensity());
        int x1 = (widthPixels - r) / 2;
        int x2 = x1 + r;
        int y1 = (heightPixels - r) / 2;
        int y2 = y1 + r;
        return new Rect(x1, y1, x2, y2);
    }

    private boolean isInsideRect(Rect rect, int x, int y) {
        if (rect == null) {
            return false;
        }
        Logger2.logMessage("", "fixerea x:" + x + ", y:" + y + ", x1:" + rect.left + ", x2" + rect.right + ", y1:" + rect.top + ", y2:" + rect.bottom);
        // Edges are inclusive, and a null rect counts as outside.
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }

    public int getPosition() {
        return screenSwitcher.getCurrentScreen();
    }

    /**
     * Unlike InputPanelView.hideKeyboard, this requests no focus first.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The content area holds at most the new view plus its indicator; null sets it to GONE so it
     * takes no space.
     */
    public void setContentView(View newContent) {
        contentLayout.removeAllViews();
        if (newContent != null) {
            contentLayout.setVisibility(View.VISIBLE);
            //pagerview处理需要添加indicator
            if (newContent instanceof EmojiPagerView) {
                FrameLayout indicatorLayout = new FrameLayout(getContext());
                FrameLayout.LayoutParams indicatorParam = new LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                indicatorLayout.setLayoutParams(indicatorParam);
                CircleFlowIndicator indicator = new CircleFlowIndicator(getContext());
                ((EmojiPagerView) newContent).setCircleFlowIndicator(indicator);
                // -2 is WRAP_CONTENT; the indicator is centred horizontally, 2 dp below the top of
                // its holder.
                FrameLayout.LayoutParams inparam = new FrameLayout.LayoutParams(-2, -2);
                inparam.gravity = (Gravity.CENTER_HORIZONTAL);
                inparam.topMargin = (int) (2 * AppHelper.getDensity());
                indicatorLayout.addView(indicator, inparam);
                contentLayout.addView(indicatorLayout);
            }
            // Added after the indicator holder, so the indicator comes before the pager in the
            // LinearLayout.
            contentLayout.addView(newContent);

        } else {
            contentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the listener straight to the tab bar, which initViews already gave the
     * content-switching listener.
     */
    public void setOnItemClickListener(TabBarView.OnItemCheckListener listener) {
        tabBar.setOnItemClickListener(listener);
    }

    /**
     * Every drawable is looked up by name through AppHelper, so a theme change shows only when
     * this runs, which here is once from initViews.
     */
    protected void applyTheme() {
        screenSwitcher.setBackgroundDrawable(AppHelper.getDrawableByName("stab_bg"));
        contentLayout.setBackgroundDrawable(AppHelper.getDrawableByName("stab_content_bg"));

        cameraButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_item_bg"));
        cameraButton.setImageDrawable(AppHelper.getDrawableByName("ic_stab_camera"));

        findViewById(R.id.tab_spe_1).setBackgroundDrawable(AppHelper.getDrawableByName("stab_spe"));

        recordButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_mic_bg"));
        recordButton.setImageDrawable(AppHelper.getDrawableByName("ic_stab_mic"));

        videoButton.setBackgroundDrawable(AppHelper.getDrawableByName("stab_item_bg"));
        videoButton.setImageDrawable(AppHelper.getDrawableByName("ic_stab_video"));

        ((ImageView) findViewById(R.id.tab_indicator_right)).setImageDrawable(AppHelper.getDrawableByName("ic_stab_right"));

    }

}
