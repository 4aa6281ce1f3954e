package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Row of checkable tabs (the CheckableImageView children it is given, in order). At most one tab
 * is checked: checking one unchecks the others, and the item check listener hears every change
 * with the tab's position. The position of the last checked tab is kept for restoreSelection.
 */
public class TabBarView extends LinearLayout {

    public interface OnItemCheckListener {
        void onItemChecked(int pos, CheckableImageView button);
    }

    private final ArrayList<CheckableImageView> items = new ArrayList<CheckableImageView>();
    private OnItemCheckListener onItemCheckListener;
    private int selectedPos = -1;
    private int lastSelectedPos = -1;

    private final CheckableImageView.OnCheckedChangeListener itemListener = new CheckableImageView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckableImageView view, boolean checked) {
            int pos = items.indexOf(view);
            if (checked) {
                for (CheckableImageView item : items) {
                    if (item != view) {
                        item.setCheckedState(false);
                    }
                }
                selectedPos = pos;
                lastSelectedPos = pos;
            } else if (pos == selectedPos) {
                selectedPos = -1;
            }
            if (onItemCheckListener != null) {
                onItemCheckListener.onItemChecked(pos, view);
            }
        }
    };

    public TabBarView(Context context) {
        super(context);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof CheckableImageView) {
            items.add((CheckableImageView) child);
            ((CheckableImageView) child).setOnCheckedChangeListener(itemListener);
        }
    }

    public void setOnItemClickListener(OnItemCheckListener listener) {
        this.onItemCheckListener = listener;
    }

    /** Position of the checked tab, -1 when none is. */
    public int getSelectedPos() {
        return selectedPos;
    }

    /** Checks the tab at pos, telling the listener. */
    public void setActiveView(int pos) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).setChecked(true);
        }
    }

    /** Shows the tab at pos as checked without telling the listener. */
    public void setActiveViewState(int pos) {
        if (pos >= 0 && pos < items.size()) {
            for (CheckableImageView item : items) {
                item.setCheckedState(false);
            }
            items.get(pos).setCheckedState(true);
            selectedPos = pos;
            lastSelectedPos = pos;
        }
    }

    /** Unchecks the checked tab, telling the listener. */
    public void resetSelection() {
        if (selectedPos >= 0 && selectedPos < items.size()) {
            items.get(selectedPos).setChecked(false);
        }
        selectedPos = -1;
    }

    /** Checks again the tab checked last, telling the listener. */
    public void restoreSelection() {
        setActiveView(lastSelectedPos);
    }
}
