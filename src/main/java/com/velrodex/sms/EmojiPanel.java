package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The emoji panel of the compose and popup screens (R.id.stab_host, R.id.emojitab_host), bound to
 * the EditText the emoji go into. Touch events seen by the panel are passed to the grid adapter
 * that registered, so it can follow a long press across cells.
 * <p>
 * Minimal panel: the pages of emoji (EmojiGroupLoader, EmojiGridAdapter, EmojiTabBar, EmojiPagerView)
 * are not in the build yet, so the panel shows no pages of its own and handleMove has no page to
 * move.
 */
public class EmojiPanel extends FrameLayout {

	private EditText bindEditText;
	private OnTouchingChangedListener touchingListener;
	/**
	 * True when the panel is not at the screen origin of the popup window, so a touch position
	 * has to be taken relative to the panel (see getXforEmoji).
	 */
	public boolean needsOffset;

	public EmojiPanel(Context context) {
		super(context);
	}

	public EmojiPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBindED(EditText editText) {
		this.bindEditText = editText;
	}

	public void setOnTouchingChangedListener(OnTouchingChangedListener listener) {
		this.touchingListener = listener;
	}

	/**
	 * The panel's position on screen, {x, y}.
	 */
	public int[] getXforEmoji() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location;
	}

	/**
	 * A horizontal drag that left an emoji cell. With no pages to turn here, the drag is handed
	 * back to the parents, which may take over the gesture.
	 */
	public void handleMove(float rawX, float rawY) {
		requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * Sizes depend on the orientation, so the panel is laid out again.
	 */
	public void onConfigChanged(Configuration newConfig) {
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchingListener != null) {
			touchingListener.onTouching(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnTouchingChangedListener {
		void onTouching(MotionEvent event);
	}
}
