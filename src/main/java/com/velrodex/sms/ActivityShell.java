/*
 * Empty Activity subclass adding nothing beyond the platform base class.
 */
package com.velrodex.sms;

import android.app.Activity;

public class ActivityShell extends Activity {

	public ActivityShell() {
		super();
	}
	 

}
