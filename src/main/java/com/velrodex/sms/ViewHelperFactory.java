package com.velrodex.sms;

import android.view.View;

/**
 * View helpers by platform level. ViewHelperBase is the fallback for old platforms; ViewHelperCompat
 * and ViewHelperJellyBean call the newer View methods directly.
 */
public class ViewHelperFactory {

	public static class ViewHelperBase {
		protected View view;

		public ViewHelperBase(View view) {
			this.view = view;
		}

		public void postOnAnimation(Runnable runnable) {
			view.postDelayed(runnable, 10);
		}

		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		public boolean isHardwareAccelerated() {
			return false;
		}
	}
}
