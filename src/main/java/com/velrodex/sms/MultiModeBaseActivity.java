/*
 * Base screen with a title, a body area, one toolbar for normal mode, one for edit mode, and a
 * bottom bar used only in edit mode. Subclasses supply the left and right toolbar items through
 * the four build methods. onNormalMode and onEditMode swap which toolbar is visible, fill it and
 * then call onModeChanged. The return button and the back key both leave edit mode when in it and
 * otherwise finish the screen. The most recently created instance is kept in a static field and
 * passed as the context when items are built.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiModeBaseActivity extends BaseThemedActivity implements ModeListener {

    /**
     * Set in onCreate. onDestroy clears it only if no newer instance has replaced it, so
     * destroying an older screen keeps a live screen's reference.
     */
    public static Context activeInstance;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_EDIT = 1;
    protected ModeViews normalMode, editMode;
    protected View returnView;
    protected List<View> normalMenuViews, editMenuViews, bottomBarViews;
    protected BottomBarAdapter menuHelper;
    /**
     * Starts in normal mode; isEditMode treats any value other than MODE_EDIT as normal.
     */
    int mode = MODE_NORMAL;
    private View bodyView;
    private LinearLayout bottomBar;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        setContentView(R.layout.multimode_base_layout);

        View root = findViewById(R.id.main_frame);
        bodyView = findViewById(R.id.ll_main_body);
        titleView = (TextView) findViewById(R.id.tv_title);
        bottomBar = (LinearLayout) root.findViewById(R.id.ll_bottom);
        bottomBarViews = new ArrayList<>();
        normalMode = new ModeViews();
        editMode = new ModeViews();

        normalMenuViews = new ArrayList<>();
        editMenuViews = new ArrayList<>();
        normalMode.container = (LinearLayout) findViewById(R.id.ll_normal_mode);
        editMode.container = (LinearLayout) findViewById(R.id.ll_edit_mode);
        normalMode.leftContainer = (LinearLayout) findViewById(R.id.ll_normal_mode_left);
        normalMode.rightContainer = (LinearLayout) findViewById(R.id.ll_normal_mode_right);
        editMode.leftContainer = (LinearLayout) findViewById(R.id.ll_edit_mode_left);
        editMode.rightContainer = (LinearLayout) findViewById(R.id.ll_edit_mode_right);

        returnView = findViewById(R.id.ll_return);
        returnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    exitEditMode();
                } else {
                    finishActivity2();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    private void finishActivity2() {
        finish();
    }

    private void exitEditMode() {
        onNormalMode(activeInstance);
    }

    /**
     * Re-skins the return icon and every bottom bar view currently listed, so edit-mode bar items
     * follow theme changes.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();
        ((ImageView) findViewById(R.id.iv_anim_return)).setImageDrawable(getDrawableById(R.string.dr_ic_return));
        for (View view : bottomBarViews) {
            refreshBarItemSKinView(view);
        }
    }

    public void addBodyContentView(View view) {
        ((ViewGroup) bodyView).addView(view);
    }

    @Override
    public List<View> getNormalItemViews(ViewGroup parent, Context context) {
        // Parents are matched by identity with this mode's containers. Any other parent yields
        // null, which the mode methods skip.
        if (normalMode.leftContainer == parent) {
            return buildNormalLeftViews(parent, context);
        }
        if (normalMode.rightContainer == parent) {
            return buildNormalRightViews(parent, context);
        }
        return null;
    }

    @Override
    public List<View> getEditItemViews(ViewGroup parent, Context context) {
        if (editMode.leftContainer == parent) {
            return buildEditLeftViews(parent, context);
        }
        if (editMode.rightContainer == parent) {
            return buildEditRightViews(parent, context);
        }
        return null;
    }

    @Override
    public void onNormalMode(Context context) {
        mode = MODE_NORMAL;
        editMode.container.setVisibility(View.GONE);
        normalMode.container.setVisibility(View.VISIBLE);
        // Normal items are built once and then reused. They are rebuilt only while the list is
        // empty, for example when both builders returned null or nothing.
        if (normalMenuViews.isEmpty()) {
            normalMode.leftContainer.removeAllViews();
            normalMode.rightContainer.removeAllViews();
            List<View> left = getNormalItemViews(normalMode.leftContainer, activeInstance);
            if (left != null) {
                normalMenuViews.addAll(left);
            }
            List<View> right = getNormalItemViews(normalMode.rightContainer, activeInstance);
            if (right != null) {
                normalMenuViews.addAll(right);
            }
        }

        for (View v : normalMenuViews) {
            // Each item's click area gets its selected background back on every switch to normal
            // mode, so every item view must contain ll_menu_click_item.
            v.findViewById(R.id.ll_menu_click_item).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_selected_bg));
        }
        // The bottom bar belongs to edit mode only, so its list is emptied and the bar hidden
        // here.
        bottomBarViews.clear();
        bottomBar.setVisibility(View.GONE);

        onModeChanged();
    }

    @Override
    public void onEditMode(Context context) {
        mode = MODE_EDIT;
        editMode.container.setVisibility(View.VISIBLE);
        normalMode.container.setVisibility(View.GONE);
        // Unlike normal mode, edit items are cleared and rebuilt on every switch, so their
        // builders run each time.
        editMode.leftContainer.removeAllViews();
        editMode.rightContainer.removeAllViews();
        editMenuViews.clear();
        List<View> left = getEditItemViews(editMode.leftContainer, activeInstance);
        if (left != null) {
            editMenuViews.addAll(left);
        }
        List<View> right = getEditItemViews(editMode.rightContainer, activeInstance);
        if (right != null) {
            editMenuViews.addAll(right);
        }

        bottomBar.clearAnimation();
        bottomBarViews.clear();
        bottomBar.removeAllViews();
        // The bar is filled from getItemViews and shown only if that returned at least one view.
        List<View> bottomViews = getItemViews(activeInstance, bottomBar);
        if (bottomViews != null) bottomBarViews.addAll(bottomViews);
        if (bottomBarViews.isEmpty()) {
            bottomBar.setVisibility(View.GONE);

        } else {
            bottomBar.setVisibility(View.VISIBLE);

        }
        onModeChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only the back key is consumed. Every other key returns false without reaching the
        // superclass.
        if (keyCode == event.KEYCODE_BACK) {
            if (isEditMode()) {
                exitEditMode();
            } else
                finishActivity2();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean isEditMode() {
        boolean re = false;
        switch (mode) {
            case MODE_EDIT:
                re = true;
                break;
            case MODE_NORMAL:
            default:
                break;
        }
        return re;
    }


    protected void setTitle(String title) {
        titleView.setText(title);
        titleView.setTextColor(AppHelper.getColorFromStringRes(R.string.dr_bg_guide));
    }

    public void refreshBarItemSKinView(View view) {
        BottomBarBuilder.refreshBarItemSKinView(view);
    }

    public abstract List<View> buildNormalLeftViews(ViewGroup parent, Context context);

    public abstract List<View> buildNormalRightViews(ViewGroup parent, Context context);

    public abstract List<View> buildEditLeftViews(ViewGroup parent, Context context);

    public abstract List<View> buildEditRightViews(ViewGroup parent, Context context);

    public BottomBarBuilder.ItemHolder getBarItemHolder(View view) {
        return BottomBarBuilder.getHolder(view);
    }

    public void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // The view's tag, when set, must be a View; that view is enabled or disabled along with
        // it.
        View parent = (View) view.getTag();
        if (parent != null) {
            parent.setEnabled(enabled);
        }
    }

    @Override
    public void reset() {

    }

    /**
     * Holds one mode's outer container and its left and right item containers, all looked up in
     * onCreate.
     */
    class ModeViews {
        public LinearLayout leftContainer;
        public LinearLayout rightContainer;
        public LinearLayout container;

        private ModeViews() {
        }
    }
}
