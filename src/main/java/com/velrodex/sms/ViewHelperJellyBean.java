package com.velrodex.sms;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Adds postOnAnimation on top of the compat helper; ViewCompat runs the runnable on the view's
 * next animation frame.
 */
public class ViewHelperJellyBean extends ViewHelperCompat {

	public ViewHelperJellyBean(View view) {
		super(view); 
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void postOnAnimation(Runnable runnable) {
		ViewCompat.postOnAnimation(view, runnable);
	}

}
