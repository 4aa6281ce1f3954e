/*
 * Shows emoji categories as a row of checkable tabs below a content area, inside a FrameLayout.
 * Picking a tab runs checkChangeListener, which unchecks the old tab and records the new position
 * in checkedPos and RecentSmileStore. It then hands over to indicatorListener, which asks the
 * InputPanelView.OnChildClickListener set by setOnChildClickListener for the view to place in
 * contentLayout. restoreChecked checks the saved position again whenever the window becomes
 * visible and after onConfigChanged rebuilds the tab views. The listener must be set before a tab
 * is picked, or the content area does not change.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

public class EmojiTabBar extends FrameLayout {

	/**
	 * POS values index the tabs for getItemAt, indexOfItem and getCurrentCheckedPos, and
	 * checkedPos holds one of them or -1. They do not follow the children's order in the portrait
	 * tab row.
	 */
	public static final int POS_FACE = 0;
	public static final int POS_T = 1;
	public static final int POS_SMILE = 2;
	public static final int POS_FLOWER = 3;
	public static final int POS_CLOCK = 4;
	public static final int POS_CAR = 5;
	public static final int POS_SIGN = 6;
	public static final int POS_HISTORY = 7;

	public static final int TYPE_FACE = 0;
	public static final int TYPE_T = 1;
	public static final int TYPE_SMILE = 2;

	private CheckableImageView faceItem;

	private CheckableImageView smileItem;
	private CheckableImageView historyItem;

	private CheckableImageView flowerItem;
	private CheckableImageView clockItem;
	private CheckableImageView carItem;
	private CheckableImageView signItem;

	private CheckableImageView tItem;

	private LinearLayout tabLayout;
	private LinearLayout contentLayout;

	/**
	 * -1 means no tab has been picked yet; restoreChecked does nothing while it stays -1, and
	 * getItemAt(-1) returns null.
	 */
	private int checkedPos = -1;
	private InputPanelView.OnChildClickListener childClickListener;

	/**
	 * This is the second stage of a selection, reached through setCheckedId. For a checked tab it
	 * asks the InputPanelView listener for a view and shows it in contentLayout; for an unchecked
	 * tab it empties contentLayout. With no listener set, selecting a tab leaves the content area
	 * unchanged.
	 */
	private TabBarView.OnItemCheckListener indicatorListener = new TabBarView.OnItemCheckListener() {
		@Override
		public void onItemChecked(int index, CheckableImageView view) {
			if (view != null && childClickListener != null) {
				if (view.isChecked()) {
					View contentView = childClickListener.onChildClick(
							EmojiTabBar.this, 1, view, index);
					setContentView(contentView);
				} else {
					setContentView(null);
				}
			}
		}
	};

	/**
	 * Reacts only when a tab becomes checked. If it differs from checkedPos, the previous tab is
	 * unchecked explicitly first; this step matters because clearChecked does not reset
	 * historyItem. All tabs are then cleared, the new one is set, and its position is saved in
	 * both checkedPos and RecentSmileStore. setCheckedId runs even when the same tab is picked
	 * again, so its content is requested again.
	 */
	private CheckableImageView.OnCheckedChangeListener checkChangeListener = new CheckableImageView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CheckableImageView cview, boolean checked) {
			Logger2.logMessage("", "onCheckedChange:" + checked);
			if (checked) {
				if (indexOfItem(cview) != checkedPos) {
					setItemChecked(getItemAt(checkedPos), false);
					clearChecked();
					cview.setCheckedState(true);
					checkedPos = indexOfItem(cview);
					RecentSmileStore.getInstance(getContext()).setCheckPos(
							checkedPos);
				}
				setCheckedId(cview);
			}
		}
	};

	public EmojiTabBar(Context context) {
		this(context, null);
	}

	public EmojiTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Construction always builds the portrait layout, and onConfigChanged rebuilds the same
		// one.
		buildPortraitLayout();
	}

	public void setOnChildClickListener(InputPanelView.OnChildClickListener listener) {
		this.childClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event first asks the parent chain not to intercept the current gesture. A scrolling
		// parent therefore cannot take touches that start on the tab bar or its content.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Builds a side layout: a vertical column of seven tabs, 60 by 130 density-scaled pixels,
	 * beside a content area that takes the rest of the width through weight 1. This layout has no
	 * history tab, which is why getCurrentCheckedPos guards historyItem against null.
	 */
	private void buildLandscapeLayout() {
		LinearLayout rect = new LinearLayout(getContext());
		rect.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rect.setOrientation(LinearLayout.HORIZONTAL);
		float density = AppHelper.getDensity();
		tabLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				(int) (60 * density), (int) (130 * density));
		tabLayout.setLayoutParams(params2);
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0);
		// These shared params, with height 0 and weight 1, split the column's height equally among
		// the tabs.
		params3.weight = 1;
		faceItem = new CheckableImageView(getContext());
		faceItem.setTrueLock(true);
		faceItem.setSmileIcons(true);
		faceItem.setScaleType(ImageView.ScaleType.CENTER);
		faceItem.setLayoutParams(params3);

		smileItem = new CheckableImageView(getContext());
		smileItem.setTrueLock(true);
		smileItem.setSmileIcons(true);
		smileItem.setScaleType(ImageView.ScaleType.CENTER);
		smileItem.setLayoutParams(params3);

		tItem = new CheckableImageView(getContext());
		tItem.setTrueLock(true);
		tItem.setSmileIcons(true);
		tItem.setScaleType(ImageView.ScaleType.CENTER);
		tItem.setLayoutParams(params3);

		flowerItem = new CheckableImageView(getContext());
		flowerItem.setTrueLock(true);
		flowerItem.setSmileIcons(true);
		flowerItem.setScaleType(ImageView.ScaleType.CENTER);
		flowerItem.setLayoutParams(params3);

		clockItem = new CheckableImageView(getContext());
		clockItem.setTrueLock(true);
		clockItem.setSmileIcons(true);
		clockItem.setScaleType(ImageView.ScaleType.CENTER);
		clockItem.setLayoutParams(params3);

		carItem = new CheckableImageView(getContext());
		carItem.setTrueLock(true);
		carItem.setSmileIcons(true);
		carItem.setScaleType(ImageView.ScaleType.CENTER);
		carItem.setLayoutParams(params3);

		signItem = new CheckableImageView(getContext());
		signItem.setTrueLock(true);
		signItem.setSmileIcons(true);
		signItem.setScaleType(ImageView.ScaleType.CENTER);
		signItem.setLayoutParams(params3);

		tabLayout.addView(faceItem);
		tabLayout.addView(tItem);
		tabLayout.addView(smileItem);
		tabLayout.addView(flowerItem);

		tabLayout.addView(clockItem);
		tabLayout.addView(carItem);
		tabLayout.addView(signItem);

		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.FILL_PARENT);
		params4.weight = 1;
		contentLayout.setLayoutParams(params4);

		rect.addView(tabLayout);
		rect.addView(contentLayout);
		// Clearing first lets a rebuild replace the whole previous tree instead of stacking a
		// second one.
		removeAllViews();
		addView(rect);
		faceItem.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_item_bg"));
		faceItem.setImageDrawable(AppHelper.getDrawableByName("ic_stab_face"));
		contentLayout.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_content_bg"));
		tabLayout
				.setBackgroundDrawable(AppHelper.getDrawableByName("stab_bg"));
		smileItem.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_item_bg"));
		smileItem.setImageDrawable(AppHelper
				.getDrawableByName("ic_stab_emoji"));

		tItem.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_item_bg"));
		tItem.setImageDrawable(AppHelper
				.getDrawableByName("ic_stab_t"));

		faceItem.setOnCheckedChangeListener(checkChangeListener);
		smileItem.setOnCheckedChangeListener(checkChangeListener);
		tItem.setOnCheckedChangeListener(checkChangeListener);

	}

	/**
	 * Builds the content area on top and a horizontal tab row underneath, with eight tabs
	 * separated by seven ImageViews that carry only a divider background. Every item field is
	 * reassigned to a new, unchecked view, so any checked state held by the old tabs is lost.
	 * onConfigChanged saves the position before this call and restores it after.
	 */
	private void buildPortraitLayout() {
		LinearLayout rect = new LinearLayout(getContext());
		rect.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rect.setOrientation(LinearLayout.VERTICAL);

		tabLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// This margin is in raw pixels, not scaled by density, and so are the 7-pixel tab paddings
		// below.
		params2.topMargin = 10;
		tabLayout.setLayoutParams(params2);

		tabLayout.setGravity(Gravity.CENTER);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Width 0 with weight 1 makes the eight tabs share equally the row width left after the
		// wrap-content separators.
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.FILL_PARENT);
		params3.weight = 1;
		faceItem = new CheckableImageView(getContext());
		faceItem.setTrueLock(true);
		faceItem.setSmileIcons(true);
		faceItem.setScaleType(ImageView.ScaleType.CENTER);
		faceItem.setLayoutParams(params3);

		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		ImageView mLeft = new ImageView(getContext());
		mLeft.setLayoutParams(params4);
		ImageView mLeft2 = new ImageView(getContext());
		mLeft2.setLayoutParams(params4);

		ImageView mLeft3 = new ImageView(getContext());
		mLeft3.setLayoutParams(params4);

		ImageView mLeft4 = new ImageView(getContext());
		mLeft4.setLayoutParams(params4);

		ImageView mLeft5 = new ImageView(getContext());
		mLeft5.setLayoutParams(params4);

		ImageView mLeft6 = new ImageView(getContext());
		mLeft6.setLayoutParams(params4);

		ImageView mLeft7 = new ImageView(getContext());
		mLeft7.setLayoutParams(params4);

		smileItem = new CheckableImageView(getContext());
		smileItem.setTrueLock(true);
		smileItem.setSmileIcons(true);
		smileItem.setScaleType(ImageView.ScaleType.CENTER);
		smileItem.setLayoutParams(params3);

		tItem = new CheckableImageView(getContext());
		tItem.setTrueLock(true);
		tItem.setSmileIcons(true);
		tItem.setScaleType(ImageView.ScaleType.CENTER);
		tItem.setLayoutParams(params3);

		historyItem = new CheckableImageView(getContext());
		historyItem.setTrueLock(true);
		historyItem.setSmileIcons(true);
		historyItem.setScaleType(ImageView.ScaleType.CENTER);
		historyItem.setLayoutParams(params3);

		flowerItem = new CheckableImageView(getContext());
		flowerItem.setTrueLock(true);
		flowerItem.setSmileIcons(true);
		flowerItem.setScaleType(ImageView.ScaleType.CENTER);
		flowerItem.setLayoutParams(params3);

		clockItem = new CheckableImageView(getContext());
		clockItem.setTrueLock(true);
		clockItem.setSmileIcons(true);
		clockItem.setScaleType(ImageView.ScaleType.CENTER);
		clockItem.setLayoutParams(params3);

		carItem = new CheckableImageView(getContext());
		carItem.setTrueLock(true);
		carItem.setSmileIcons(true);
		carItem.setScaleType(ImageView.ScaleType.CENTER);
		carItem.setLayoutParams(params3);

		signItem = new CheckableImageView(getContext());
		signItem.setTrueLock(true);
		signItem.setSmileIcons(true);
		signItem.setScaleType(ImageView.ScaleType.CENTER);
		signItem.setLayoutParams(params3);

		// The visual order is face, T, history, smile, flower, clock, car, sign, so history sits
		// third although POS_HISTORY is 7. Tabs must therefore be mapped through indexOfItem and
		// getItemAt rather than by child index.
		tabLayout.addView(faceItem);
		tabLayout.addView(mLeft);
		tabLayout.addView(tItem);
		tabLayout.addView(mLeft2);
		tabLayout.addView(historyItem);
		tabLayout.addView(mLeft3);
		tabLayout.addView(smileItem);
		tabLayout.addView(mLeft4);
		tabLayout.addView(flowerItem);
		tabLayout.addView(mLeft5);
		tabLayout.addView(clockItem);
		tabLayout.addView(mLeft6);
		tabLayout.addView(carItem);
		tabLayout.addView(mLeft7);
		tabLayout.addView(signItem);

		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params5);

		rect.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_ic_stab_content_bg));
		// Adding the content before the tabs puts the content area above the tab row in this
		// vertical layout.
		rect.addView(contentLayout);
		rect.addView(tabLayout);
		removeAllViews();
		addView(rect);
		mLeft.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft2.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft4.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft5.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft6.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft7.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		mLeft3.setBackgroundDrawable(AppHelper
				.getDrawableByName("stab_spe"));
		contentLayout.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_ic_stab_content_bg));
		tabLayout.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_emoji_foot_bg));
		faceItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		faceItem.setImageDrawable(AppHelper.getDrawableByName("ic_stab_face"));
		faceItem.setPadding(0, 7, 0, 7);

		smileItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		smileItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_smile));
		smileItem.setPadding(0, 7, 0, 7);

		historyItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		historyItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_history));
		historyItem.setPadding(0, 7, 0, 7);

		flowerItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		flowerItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_flower));
		flowerItem.setPadding(0, 7, 0, 7);

		clockItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		clockItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_clock));
		clockItem.setPadding(0, 7, 0, 7);
		carItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		carItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_car));
		carItem.setPadding(0, 7, 0, 7);

		signItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		signItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_emoji_signe));
		signItem.setPadding(0, 7, 0, 7);

		tItem.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_stab_item_bg));
		tItem.setImageDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_ic_stab_t));
		tItem.setPadding(0, 7, 0, 7);

		// All eight tabs share one listener, which tells them apart with indexOfItem.
		faceItem.setOnCheckedChangeListener(checkChangeListener);
		smileItem.setOnCheckedChangeListener(checkChangeListener);
		tItem.setOnCheckedChangeListener(checkChangeListener);
		historyItem.setOnCheckedChangeListener(checkChangeListener);
		flowerItem.setOnCheckedChangeListener(checkChangeListener);
		clockItem.setOnCheckedChangeListener(checkChangeListener);
		carItem.setOnCheckedChangeListener(checkChangeListener);
		signItem.setOnCheckedChangeListener(checkChangeListener);
	}

	/**
	 * Maps the checked item to its POS index. When nothing matches the answer is POS_FACE.
	 */
	public int getCurrentCheckedPos() {
		// The first checked tab in this order wins. History is tested last and only when it
		// exists.
		if (faceItem.isChecked()) {
			return POS_FACE;
		}
		if (tItem.isChecked()) {
			return POS_T;
		}
		if (smileItem.isChecked()) {
			return POS_SMILE;
		}
		if (flowerItem.isChecked()) {
			return POS_FLOWER;
		}
		if (clockItem.isChecked()) {
			return POS_CLOCK;
		}
		if (carItem.isChecked()) {
			return POS_CAR;
		}
		if (signItem.isChecked()) {
			return POS_SIGN;
		}
		if (historyItem != null && historyItem.isChecked()) {
			return POS_HISTORY;
		}
		return POS_FACE;
	}

	/**
	 * Resets the seven tabs that both layouts create; historyItem is left as it is, and the check
	 * listener unchecks it separately when it was the previous choice.
	 */
	public void clearChecked() {
		faceItem.setCheckedState(false);
		tItem.setCheckedState(false);
		smileItem.setCheckedState(false);
		flowerItem.setCheckedState(false);
		clockItem.setCheckedState(false);
		carItem.setCheckedState(false);
		signItem.setCheckedState(false);
	}

	/**
	 * Matches by identity, so only the current tab views resolve. Separators, views from a
	 * replaced layout and any other view give -1.
	 */
	public int indexOfItem(View item) {
		if (item == faceItem) {
			return POS_FACE;
		}
		if (item == smileItem) {
			return POS_SMILE;
		}
		if (item == tItem) {
			return POS_T;
		}
		if (item == flowerItem) {
			return POS_FLOWER;
		}
		if (item == clockItem) {
			return POS_CLOCK;
		}
		if (item == carItem) {
			return POS_CAR;
		}
		if (item == signItem) {
			return POS_SIGN;
		}
		if (item == historyItem) {
			return POS_HISTORY;
		}
		return -1;
	}

	/**
	 * Inverse of indexOfItem; -1 or any value outside 0 to 7 gives null.
	 */
	public CheckableImageView getItemAt(int pos) {
		switch (pos) {
		case POS_FACE:
			return faceItem;
		case POS_T:
			return tItem;
		case POS_SMILE:
			return smileItem;
		case POS_FLOWER:
			return flowerItem;
		case POS_CLOCK:
			return clockItem;
		case POS_CAR:
			return carItem;
		case POS_SIGN:
			return signItem;
		case POS_HISTORY:
			return historyItem;
		}
		return null;
	}

	/**
	 * Only records the position; nothing is checked on screen until restoreChecked runs.
	 */
	public void setCheckPos(int pos) {
		this.checkedPos = pos;
	}

	/**
	 * Replaces whatever contentLayout holds; null leaves it empty.
	 */
	public void setContentView(View view) {
		contentLayout.removeAllViews();
		if (view != null)
			contentLayout.addView(view);
	}

	/**
	 * Checks the saved tab again through setChecked; while checkedPos is still -1 nothing happens.
	 */
	public void restoreChecked() {
		if (checkedPos > -1) {
			// With recent smileys in use, the position is reloaded from RecentSmileStore instead
			// of taken from memory.
			if (AppPreferences.isUsingRecentSmile(getContext())) {
				RecentSmileStore mEsm = RecentSmileStore
						.getInstance(getContext());
				mEsm.load(getContext());
				getItemAt(mEsm.getCheckPos()).setChecked(true);
			} else
				getItemAt(checkedPos).setChecked(true);
		}
	}

	/**
	 * Tolerates null: on the first selection checkedPos is -1, getItemAt returns null, and the
	 * uncheck step is skipped.
	 */
	private void setItemChecked(CheckableImageView view, boolean checked) {
		if (view != null) {
			view.setCheckedState(checked);
			Logger2.logMessage("", "setCheckedStateForView:" + view
					+ "---checked:" + checked);
		}
	}

	/**
	 * Passes the tab's POS index, not its child position in the row, to indicatorListener.
	 */
	private void setCheckedId(CheckableImageView view) {
		if (indicatorListener != null)
			indicatorListener.onItemChecked(indexOfItem(view), view);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Logger2.logMessage("", "onWindowVisibilityChanged:" + visibility);
		if (visibility == View.VISIBLE) {
			restoreChecked();
		}
	}

	/**
	 * Order matters: the position must be read before buildPortraitLayout replaces the tabs with
	 * unchecked views. For example, with the clock tab checked, getCurrentCheckedPos returns 4 and
	 * the rebuild makes a fresh clockItem. restoreChecked then checks getItemAt(4), unless the
	 * recent-smile preference makes it reload the stored position.
	 */
	public void onConfigChanged(Configuration newConfig) {
		setCheckPos(getCurrentCheckedPos());
		buildPortraitLayout();
		restoreChecked();
	}
}
