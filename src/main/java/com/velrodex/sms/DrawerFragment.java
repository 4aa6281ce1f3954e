package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Page shown as the content of a ConversationDrawerFragment. What it opens goes to the host's
 * drawer through its parent page.
 */
public abstract class DrawerFragment extends BaseFragment {

	public abstract int getPageType();

	public abstract void refreshView();

	/** Sets up the page's views; the base has none of its own. */
	protected void setupContent() {
	}

	/** Opens a conversation (id 0) or a compose page for numbers (id 1) in the drawer. */
	public void switchContent(int id, Bundle args, String tag) {
		showDrawerFragment(id, args, tag);
	}

	public void onReceiveBroadcast(Context context, Intent intent) {
	}
}
