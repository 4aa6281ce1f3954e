package com.velrodex.sms;

import android.app.ListActivity;

/**
 * ListActivity base of FileBrowserActivity: setupViews() skins the window like
 * BaseActivity.setupContent, showPath(path) shows the folder being listed as the title.
 */
public class BaseListActivity extends ListActivity {

	protected void setupViews() {
		getWindow().setBackgroundDrawable(
				SkinBackgroundManager.getInstance().getBackground(this));
	}

	protected void showPath(String path) {
		setTitle(path);
	}
}
