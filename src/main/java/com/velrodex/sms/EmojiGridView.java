package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.widget.GridView;

/**
 * Grid that keeps its own selection-mode state for ChoiceModeWrapper: the running action mode, a
 * data-changed flag and the scroll position remembered before the grid lays out again.
 */
public class EmojiGridView extends GridView {
	ActionMode choiceActionMode;
	boolean dataChanged;
	private int syncPosition = INVALID_POSITION;

	public EmojiGridView(Context context) {
		super(context);
	}

	public EmojiGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void rememberSyncState() {
		if (getChildCount() > 0) {
			syncPosition = getFirstVisiblePosition();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (dataChanged) {
			dataChanged = false;
			if (syncPosition != INVALID_POSITION) {
				setSelection(syncPosition);
				syncPosition = INVALID_POSITION;
			}
		}
	}
}
