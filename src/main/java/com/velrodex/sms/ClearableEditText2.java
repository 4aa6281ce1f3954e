/*
 * An EditText that keeps whatever drawable sits in its right compound slot, lets it be hidden or
 * replaced, and calls a listener when a finger lifts inside a horizontal band around that
 * drawable. It can also build a shake animation. The drawable is read once in init, right after
 * the superclass constructor has applied any compound drawables given in XML, and the touch check
 * measures the band from that drawable's bounds.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

public class ClearableEditText2 extends EditText {
	private Drawable rightDrawable;// 右边的删除图标
	private boolean rightDrawableShown;// 是否在右侧显示删除的图标

	private OnRightClickListener rightClickListener;

	public ClearableEditText2(Context context) {
		super(context);
		init();
	}

	public ClearableEditText2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Index 2 is the right slot. A null here leaves the tap check off until setRightDrawable
		// supplies a drawable.
		rightDrawable = getCompoundDrawables()[2];
		setRightDrawableVisible(true);
	}

	public interface OnRightClickListener {
		public void onRightClick();
	}

	public void setRightClick(OnRightClickListener listener) {
		rightClickListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// CompoundDrawables 0 left 1 top 2 right 3 bottom
			if (rightDrawable != null) {
				Rect r = rightDrawable.getBounds();
				// Only x is tested, with 10 px of slack on both sides. For example, width 400,
				// right padding 8 and a 40 px icon give 400 - 8 - 40 - 10 = 342 and 400 - 8 + 10 =
				// 402, so a tap counts when 342 < x < 402.
				boolean isInnerWidth = (event.getX() > (getWidth()
						- getPaddingRight() - r.width() - 10) && (event.getX() < ((getWidth()
						- getPaddingRight() + 10))));

				if (isInnerWidth) {
					if (rightClickListener != null)
						rightClickListener.onRightClick();
				}
			}
		}
		// The listener runs first, and the event still goes to EditText, so focus and cursor
		// handling carry on as usual.
		return super.onTouchEvent(event);
	}

	// 显示或隐藏删除图标
	public void setRightDrawableVisible(boolean rightDrawableVisible) {
		// Only the shown slot changes. The field keeps the drawable so it can be shown again, and
		// the tap band still reacts while the icon is hidden.
		Drawable rightDrawable2 = rightDrawableVisible ? rightDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], rightDrawable2,
				getCompoundDrawables()[3]);
	}

	public void setRightDrawable(Drawable cusrightDrawable) {
		// setCompoundDrawables needs bounds already set, so they are set to the intrinsic size.
		// The tap band also reads this width.
		cusrightDrawable.setBounds(0, 0, cusrightDrawable.getIntrinsicWidth(),
				cusrightDrawable.getIntrinsicHeight());
		rightDrawable = cusrightDrawable;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], cusrightDrawable,
				getCompoundDrawables()[3]);

	}

	/** 抖动动画 **/
	public void startShake() {
		this.setAnimation(this.createShakeAnimation(5));
	}

	/**
	 * 晃动动画
	 * 
	 * @param counts
	 *            1秒钟晃动多少下
	 */
	public Animation createShakeAnimation(int counts) {
		// CycleInterpolator(counts) turns the 10 px shift into a sine wave, so over 1000 ms the
		// view swings between -10 and +10 px on both axes, counts times. startShake uses 5.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 10);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}
}
