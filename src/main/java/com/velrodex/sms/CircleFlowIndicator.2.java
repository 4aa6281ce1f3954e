package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velrodex.app.hcsmspad.R;

/**
 * Draws one dot per child page of the attached PagerEvents, with the selected page in its own
 * bitmap. With fewer than two pages it measures to zero height and draws nothing.
 */
public class CircleFlowIndicator extends View implements
		PageLib.OnPageSelectedListener {
	private int selectedResId = R.drawable.emoji_point_selected;
	private int normalResId = R.drawable.emoji_point_normal;
	private Bitmap selectedBitmap;
	private Bitmap normalBitmap;
	private PagerEvents viewFlow;
	private int flowWidth = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int selectedIndex = 0;

	public CircleFlowIndicator(Context context) {
		super(context);
		initBitmaps();
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	public void setBitmaps(Bitmap selectedBitmap, Bitmap normalBitmap) {
		this.selectedBitmap = selectedBitmap;
		this.normalBitmap = normalBitmap;
		invalidate();
	}

	private void initBitmaps() {
		normalBitmap = BitmapFactory.decodeResource(getResources(),
				normalResId);
		selectedBitmap = BitmapFactory.decodeResource(getResources(),
				selectedResId);
		mWidth = normalBitmap.getWidth();
		mHeight = normalBitmap.getHeight();
		// mWidth is the horizontal step per dot: the bitmap width plus a 14 dp gap. A 20 px bitmap
		// at density 1.5 gives 20 + 21 = 41 px.
		mWidth += (int) (14 * CommonUtil.getDensity());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (viewFlow == null)
			return;

		int count = viewFlow.getChildCount();

		if (count < 2) {
			return;
		}

		float fromY = getPaddingTop();
		for (int i = 0; i < count; i++) {
			if (i != selectedIndex) {

				// Dot i is drawn at x = i * mWidth, so with a 41 px step the third dot starts at
				// 82.
				canvas.drawBitmap(normalBitmap, i * mWidth, fromY, null);
			} else {

				canvas.drawBitmap(selectedBitmap, i * mWidth, fromY,
						null);
			}
		}
	}

	@Override
	public void onPageSelected(View v, int position) {
		setSelectedIndex(position);
	}

	public void setViewFlow(PagerEvents view) {
		viewFlow = view;
		if (view != null) {
			flowWidth = view.getWidth();
			// A newly attached flow always starts on its first page. The layout request is needed
			// because the measured size depends on the page count.
			selectedIndex = 0;
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (viewFlow == null) {
				return 0;
			} else {
				int count = viewFlow.getChildCount();
				// Wanted width is both paddings, one step per page and 1 px. Three pages of 41 px
				// with no padding give 124.
				result = getPaddingLeft() + getPaddingRight() + 1;
				result += count * mWidth;
				if (specMode == MeasureSpec.AT_MOST) {
					result = Math.min(result, specSize);
				}
			}
		}
		LogUtil.logMessage("", "width:" + result);
		return result;
	}

	private int measureHeight(int measureSpec) {
		if (viewFlow == null) {
			return 0;
		}
		if (viewFlow.getChildCount() < 2) {
			return 0;
		}

		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Wanted height is the bitmap height, the vertical padding and 2 dp.
			result = (int) (mHeight + getPaddingTop() + getPaddingBottom() + 2 * CommonUtil
					.getDensity());
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		LogUtil.logMessage("", "height:" + result);
		return result;
	}

	private void setSelectedIndex(int index) {
		selectedIndex = index;
		invalidate();
	}

	/**
	 * Detaching collapses the height to zero on the next measure.
	 */
	public void reset() {
		viewFlow = null;
		selectedIndex = 0;
		requestLayout();
	}
}
