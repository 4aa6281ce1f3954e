/*
 * Callback pair notified when a loader, identified by id, arguments and a type string, is started
 * or restarted.
 */
package com.velrodex.sms;

import android.os.Bundle;

public interface LoaderCallbacks {
	public void onLoaderStarted(int id, Bundle args, String type);

	public void onLoaderRestarted(int id, Bundle args, String type);
	

}
