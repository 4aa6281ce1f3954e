package com.velrodex.sms;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Multi-mode page shown as the content of a ContentFragment. Its tools sit in the top bar, so it
 * has no bottom bar.
 */
public abstract class BaseContentFragment extends BaseMultiModeFragment {

	public abstract List<View> createTitleItems(Context context, View titleBar);

	@Override
	public List<View> getItemViews(Context context, View container) {
		return null;
	}
}
