package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The emoji panel of the compose and popup screens (R.id.stab_host, R.id.emojitab_host), bound to
 * the EditText the emoji go into. Touch events seen by the panel are passed to the grid adapter
 * that registered, so it can follow a long press across cells.
 * <p>
 * The panel holds an EmojiTabBar: the face tab shows the classic smiley pad, the t tab the emoticon
 * pad, and the emoji tabs the emoji plugin's view. Without the plugin, the smile tab shows the
 * emoji groups as pages (EmojiGroupLoader, EmojiGridAdapter: a long press offers an emoji's skin
 * tones), the history tab the app's own emoji keyboard at its recent list, and the other emoji
 * tabs the link that installs the plugin.
 */
public class EmojiPanel extends FrameLayout {

	private EditText bindEditText;
	private EmojiTabBar tabBar;
	private PagerEvents pager;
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
				if (childPosition == EmojiTabBar.POS_SMILE) {
					return createGroupPages();
				}
				if (childPosition == EmojiTabBar.POS_HISTORY) {
					EmojiKeyboardView keyboard = (EmojiKeyboardView) SmileyManagerExt.configure(getContext(), "")
							.createViewWithType(bindEditText, null, landscape, childPosition);
					keyboard.selectCategory(EmojiKeyboardView.CATEGORY_RECENT);
					return keyboard;
				}
				return EmojiPluginLoader.createInstallView(getHeight());
			}
		}
	};

	/**
	 * The emoji groups, one row of pages across, in a pager: each page shows its group's name
	 * (hidden on the group's later pages, GroupHeaderAdapter) over a grid of its cells.
	 */
	private View createGroupPages() {
		ArrayList<EmojiPage> pages = new EmojiGroupLoader(1).buildGroups(getContext());
		pager = new PagerEvents(getContext());
		GroupHeaderAdapter headers = new GroupHeaderAdapter(getContext(), pages);
		for (int i = 0; i < pages.size(); i++) {
			LinearLayout pageView = new LinearLayout(getContext());
			pageView.setOrientation(LinearLayout.VERTICAL);
			TextView header = new TextView(getContext());
			header.setText(pages.get(i).getGroupName());
			pageView.addView(header);
			GridView grid = new GridView(getContext());
			grid.setColumnWidth(AppHelper.dpToPx(getContext(), 40.0f));
			grid.setNumColumns(GridView.AUTO_FIT);
			grid.setAdapter(new EmojiGridAdapter(getContext(), pages.get(i).getItems(), bindEditText, this));
			pageView.addView(grid);
			pages.get(i).setViews(pageView, header);
			pager.addView(headers.getView(i, null, pager));
		}
		return pager;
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
	 * A horizontal drag that left an emoji cell: the drag is handed back to the parents, so the
	 * pager takes it over and turns the page.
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
		if (pager != null) {
			// while a long press picks a skin tone, the drag selects and does not turn the page
			pager.setTabNotScroll(EmojiGridAdapter.sLongPressing);
		}
		if (touchingListener != null) {
			touchingListener.onTouching(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnTouchingChangedListener {
		void onTouching(MotionEvent event);
	}
}
