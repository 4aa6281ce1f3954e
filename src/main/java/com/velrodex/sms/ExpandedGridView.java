/*
 * A GridView that sizes itself to the height of all its rows instead of scrolling within a bounded
 * height.
 */
package com.velrodex.sms;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

@TargetApi(11)
public class ExpandedGridView extends GridView {

	public ExpandedGridView(Context context) {
		super(context, null);
	}

	public ExpandedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with the largest possible height so all rows are shown
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		// The size is shifted right by two because MeasureSpec keeps its mode in the top two bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
