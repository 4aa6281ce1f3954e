/*
 * Contract for a host of the main navigation drawer: open, toggle, lock and refresh it, switch
 * tabs, and expose the drawer layout and its panel.
 */
package com.velrodex.sms;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

public interface MainDrawerController {

	void toggleDrawer();

	void showDrawer();

	void openDrawer(int gravity);

	boolean isDrawerOpen();

	void setDrawerLocked(boolean locked);

	void switchTab(int router, Integer mode, Bundle args);

	void refreshDrawer();

	DrawerLayout getDrawerLayout();

	EmojiPanel getDrawerPanel();

}
