/*
 * Lays out a list of icons as swipeable grid pages of columns × rows cells, where the last cell of
 * every page holds a fixed extra item. Callers set the icons and a mode with setIconList or
 * setIconsWithMode, then call setCircleFlowIndicator, which builds the pages; with no icons set it
 * only stores the indicator. Pages 0 and 1 are built at once, and later pages start as empty
 * placeholders that a Handler swaps for real grids on a later pass of the message loop. mScroller,
 * mCurrentScreen and mFirstLayout come from PagerEvents.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class EmojiPagerView extends PagerEvents {
	public static final int DEFAULT_ROWS = 2;
	public static final int DEFAULT_COLUMNS = 4;
	private int columns = DEFAULT_COLUMNS;
	private int rows = DEFAULT_ROWS;
	public static final int MODE_TEXT = 0;
	public static final int MODE_ICON = 1;
	public static final int MODE_SMILE = 2;
	public static final int MODE_EMOJI = 3;
	private int mMode = MODE_TEXT;
	private CircleFlowIndicator flowIndicator = null;
	private List<Object> iconList;

	private OnChildClickListener childClickListener = null;
	private OnTouchListener childTouchListener = null;
	private OnTouchListener gridTouchListener;

	private boolean touchEnabled = false;

	public interface OnChildClickListener {
		void onChildClick(View parent, int pos, int childIndex);
	}

	private List<View> childViews = new ArrayList<View>();

	public EmojiPagerView(Context context) {
		super(context);
		// Landscape gives one row of 5 instead of the default 2 rows of 4.
		if (AppHelper.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 5;
			rows = 1;
		}
		Logger2.logMessage("", "SuperTabContent:" + columns + "--" + rows);
	}

	public EmojiPagerView(Context context, int rows, int columns) {
		super(context);
		this.columns = columns;
		this.rows = rows;
	}

	public EmojiPagerView(Context context, int rows, int columns,
			OnTouchListener gridTouchListener) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Grid size follows the display, not the rows and columns arguments: 12 columns by 4 rows
		// when wider than tall, else 8 by 4.
		WindowManager mWm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		int width = mWm.getDefaultDisplay().getWidth();
		int height = mWm.getDefaultDisplay().getHeight();
		if (width > height) {
			this.columns = 12;
			this.rows = 4;
		} else {
			this.columns = 8;
			this.rows = 4;
		}
		this.gridTouchListener = gridTouchListener;
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		this.childClickListener = listener;
	}

	public void setOnChildTouchListener(OnTouchListener listener) {
		this.childTouchListener = listener;
	}

	public void setCircleFlowIndicator(CircleFlowIndicator indicator) {
		setUpViews(indicator);
	}

	public void setIconList(List iconList) {
		setIconsWithMode(iconList, MODE_TEXT);
	}

	public void setIconsWithMode(List iconList, int mode) {
		Logger2.logMessage("", "setIconList:" + iconList.size());
		this.iconList = iconList;
		this.mMode = mode;

	}

	private void setUpViews(CircleFlowIndicator flowIndicator) {
		this.flowIndicator = flowIndicator;
		if (iconList == null || iconList.isEmpty())
			return;
		// One cell per page is kept for the fixed item, so columns * rows must be at least 2 or
		// the divisor below is zero. With 8 by 4 cells a page shows 31 icons, and 70 icons need 2
		// full pages plus 1 for the last 8.
		final int iconPerPage = columns * rows;
		final int mLastPageIconCount = iconList.size();
		// Ceiling division: 20 icons at 7 per page give 2 + 1 = 3 pages.
		final int pageCount = mLastPageIconCount / (iconPerPage - 1)
				+ ((mLastPageIconCount % (iconPerPage - 1) == 0) ? 0 : 1);
		// A Handler made here runs handleMessage on this thread after the current work ends. It
		// drops the placeholders from index 2 onward and appends the real grids in page order.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				removeViews(MODE_SMILE, pageCount - MODE_SMILE);
				for (int i = MODE_SMILE; i < pageCount; i++) {
					View tableItem = createTabGridView(
							i,
							createPageItems(iconPerPage - 1, i,
									mLastPageIconCount));
					addView(tableItem);
				}
			}
		};

		for (int i = 0; i < pageCount; i++) {
			if (i < MODE_SMILE)
				addView(
						createTabGridView(
								i,
								createPageItems(iconPerPage - 1, i,
										mLastPageIconCount)),
						i,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			else {
				View fakePage = new LinearLayout(getContext());
				fakePage.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				// Queuing only after the last placeholder is added ensures handleMessage finds all
				// pageCount - 2 of them to remove.
				addView(fakePage, i);
				if (i == pageCount - 1)
					mHandler.sendMessage(mHandler.obtainMessage(0,
							MODE_TEXT));
			}
		}
		setFlowIndicator(flowIndicator);
	}

	public CircleFlowIndicator getFlowIndicator() {
		return flowIndicator;
	}

	/**
	 * With pageSize 31 and 70 icons, page 2 spans 62 to min(93, 70) = 70, which gives 8 icons plus
	 * the fixed item.
	 */
	private List<Object> createPageItems(int pageSize, int page, int totalCount) {
		List<Object> pageItems = new ArrayList<Object>();
		int from = page * pageSize;
		int to = ((page + 1) * pageSize);
		if (to > totalCount) {
			to = totalCount;
		}
		pageItems.addAll(iconList.subList(from, to));
		// every page ends with one extra fixed item
		pageItems.add(new SmileyItem("a", "a"));
		return pageItems;
	}

	private GridPageLayout createTabGridView(int page, List<Object> items) {
		GridPageLayout tab = new GridPageLayout(getContext(), items, page,
				childClickListener, childTouchListener, mMode,
				gridTouchListener);
		tab.setGridSize(rows, columns);
		Logger2.logMessage("", "createTabGridView:" + rows + "----" + columns);
		return tab;
	}

	@Override
	protected void onMeasure(int arg0, int arg1) {
		// Each page is measured with the pager's own specs, so every page takes the pager's size.
		// On the first pass the scroller jumps with zero duration to mCurrentScreen * width, for
		// example x = 960 for screen 2 at 480 pixels wide.
		super.onMeasure(arg0, arg1);
		int wSize = MeasureSpec.getSize(arg0);
		int wMode = MeasureSpec.getMode(arg0);
		int widthMeasureSpec = arg0;
		int heightMeasureSpec = arg1;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			Logger2.logMessage("", "child measure tab content width="
					+ widthMeasureSpec + ",height=" + heightMeasureSpec);
			v.measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (mFirstLayout) {
			mScroller.startScroll(0, 0, mCurrentScreen * wSize, 0, 0);
			mFirstLayout = false;
		}
	}
}
