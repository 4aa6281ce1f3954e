package com.velrodex.sms;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * View helper that reads and writes through the wrapped view's own methods: scrollX, which needs
 * API 14, and the hardware-acceleration check, which needs API 11.
 */
public class ViewHelperCompat extends ViewHelperFactory.ViewHelperBase {

	public ViewHelperCompat(View view) {
		super(view);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void setScrollX(int value) {
		view.setScrollX(value);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean isHardwareAccelerated() {
		return view.isHardwareAccelerated();
	}

}
