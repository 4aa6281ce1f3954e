/*
 * Adds a content layout id and key-down handling to LoaderCallbacks.
 */
package com.velrodex.sms;

import android.view.KeyEvent;

public interface ContentKeyListener extends LoaderCallbacks{

	int getContentLayoutId();
	boolean onKeyDown(int keyCode, KeyEvent event);
}
