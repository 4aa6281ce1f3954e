package com.velrodex.sms;

import android.support.v4.app.Fragment;

/**
 * currently is just for activity switch fragement on the fly
 */
public interface FragmentSwitcher {
	void switchFragment(Fragment newFragment);
}
