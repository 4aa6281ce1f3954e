/*
 * LinearLayout that forces its width to an exact value whenever the parent's width spec is not
 * EXACTLY, keeping that width within a band relative to the screen width.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ProportionalLinearLayout extends LinearLayout {

	private float widthRatio = 0.85f;

	public ProportionalLinearLayout(Context context) {
		super(context);
	}

	public ProportionalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasuredSpec, int heightMeasuredSpec) {
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		if (View.MeasureSpec.getMode(widthMeasuredSpec) != View.MeasureSpec.EXACTLY) {
			int measuredWidth = View.MeasureSpec
					.getSize(widthMeasuredSpec);
			int maxWidth = (int) (screenWidth * widthRatio);

			// Sizes outside 40% to 85% of the screen snap to 85%. On a 1000 px screen, a 300 or
			// 900 px spec becomes exactly 850, while 600 stays 600.
			if (measuredWidth > maxWidth || measuredWidth < screenWidth * .4f) {
				widthMeasuredSpec = View.MeasureSpec.makeMeasureSpec(maxWidth,
						View.MeasureSpec.EXACTLY);
			} else {
				widthMeasuredSpec = View.MeasureSpec.makeMeasureSpec(
						measuredWidth, View.MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
	}
}
