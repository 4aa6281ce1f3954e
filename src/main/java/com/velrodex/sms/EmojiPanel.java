package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The emoji panel of the compose and popup screens (R.id.stab_host, R.id.emojitab_host), bound to
 * the EditText the emoji go into. Touch events seen by the panel are passed to the grid adapter
 * that registered, so it can follow a long press across cells.
 * <p>
 * The panel holds an EmojiTabBar: the face tab shows the classic smiley pad, the t tab the emoticon
 * pad, and the emoji tabs the emoji plugin's view. Without the plugin, the smile and history tabs
 * show the app's own emoji keyboard (the app has images for the smile group only) and the other
 * emoji tabs the link that installs the plugin. The emoji grid pages (EmojiGroupLoader,
 * EmojiGridAdapter) are shown by no tab (no code in the app lays their pages out), so handleMove
 * has no page to move.
 */
public class EmojiPanel extends FrameLayout {

	private EditText bindEditText;
	private EmojiTabBar tabBar;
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

	/**
	 * The tab bar is built on the first bind; the face tab is the one restored first.
	 */
	public void setBindED(EditText editText) {
		this.bindEditText = editText;
		if (tabBar == null) {
			tabBar = new EmojiTabBar(getContext());
			tabBar.setOnChildClickListener(childClickListener);
			tabBar.setCheckPos(EmojiTabBar.POS_FACE);
			addView(tabBar);
		}
	}

	private InputPanelView.OnChildClickListener childClickListener = new InputPanelView.OnChildClickListener() {
		@Override
		public View onChildClick(View parent, int groupPosition, View v, int childPosition) {
			boolean landscape = AppHelper.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE;
			switch (childPosition) {
			case EmojiTabBar.POS_FACE:
				return SmileyManager.configure(getContext(), null).createView(bindEditText, null, landscape);
			case EmojiTabBar.POS_T:
				return EmotionManager.getInstance(getContext()).createEmotionView(bindEditText, landscape);
			default:
				EmojiPluginLoader loader = EmojiPluginLoader.getInstance(getContext());
				if (loader != null) {
					return loader.createEmojiView(bindEditText, null);
				}
				if (childPosition == EmojiTabBar.POS_SMILE || childPosition == EmojiTabBar.POS_HISTORY) {
					EmojiKeyboardView keyboard = (EmojiKeyboardView) SmileyManagerExt.configure(getContext(), "")
							.createViewWithType(bindEditText, null, landscape, childPosition);
					keyboard.selectCategory(childPosition == EmojiTabBar.POS_HISTORY ? EmojiKeyboardView.CATEGORY_RECENT
							: EmojiKeyboardView.CATEGORY_SMILE);
					return keyboard;
				}
				return EmojiPluginLoader.createInstallView(getHeight());
			}
		}
	};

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
		if (tabBar != null) {
			tabBar.onConfigChanged(newConfig);
		}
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
