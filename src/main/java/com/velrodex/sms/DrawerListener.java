/*
 * Callback interface receiving the drawer view once it has closed.
 */
package com.velrodex.sms;

import android.view.View;

public interface DrawerListener {

	
	void onDrawerClosed(View drawerView);
}
