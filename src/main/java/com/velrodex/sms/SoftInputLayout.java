/*
 * FrameLayout that infers soft keyboard visibility from its own size changes and reports it
 * through OnSoftInputListener. A height drop of more than 100 px with the width steady reports
 * shown; a height gain of more than 100 px reports hidden.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SoftInputLayout extends FrameLayout {

	private static final int KEYBOARD_THRESHOLD = 100;

	public interface OnSoftInputListener {

		/**
		 * Called when the soft keyboard visibility has changed.
		 *
		 * @param visible true if the keyboard is visible
		 */
		void onSoftInputChanged(boolean visible);
	}

	private OnSoftInputListener softInputListener;
	private Handler handler = new Handler();

	public SoftInputLayout(Context context) {
		super(context);
	}

	public SoftInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Width must change by less than 20 px, which excludes rotations. Example: oldh 1800 and h
		// 1100 give a threshold of 700, so the keyboard counts as shown.
		if(w-oldw <20 && w-oldw>-20) {
			int threshold = oldh - h;
			if (threshold > KEYBOARD_THRESHOLD) { // Keyboard shown
				// Posted so the callback runs after the layout pass; a listener must be set before
				// any qualifying size change, as it is called without a null check.
				handler.post(new Runnable() {

					@Override
					public void run() {
						softInputListener.onSoftInputChanged(true);
					}
				});
			} else if (threshold < -KEYBOARD_THRESHOLD) { // Keyboard hidden
				handler.post(new Runnable() {

					@Override
					public void run() {
						softInputListener.onSoftInputChanged(false);
					}
				});
			}
		}
	}

	public void setOnSoftInputListener(OnSoftInputListener listener) {
		softInputListener = listener;
	}
}
