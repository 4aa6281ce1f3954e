package com.velrodex.sms;

import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments: skin drawables and colors by resource id or name, and the
 * top bar / help button hooks that subclasses style.
 */
public class BaseDialogFragment extends DialogFragment {
	protected final String TAG = getClass().getSimpleName();

	/**
	 * id is an R.string whose value names the skin drawable.
	 */
	public Drawable getDrawable(int id) {
		return AppHelper.getDrawableById(id);
	}

	public Drawable getDrawable(String name) {
		return AppHelper.getDrawableByName(name);
	}

	/**
	 * id is an R.string whose value names the skin color.
	 */
	public int getColor(int id) {
		return AppHelper.getColorById(id);
	}

	protected void setupTopBar() {
	}

	protected void refreshHelpButton() {
	}
}
