/*
 * On each screen-on broadcast, logs the event and runs the ping task of the existing
 * ServerPingManager, or only logs when no manager instance exists yet.
 */
package com.velrodex.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnReceiver extends BroadcastReceiver {
	private static final String TAG = "com.velrodex.sms.jc";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			PadXmppUtils.logPadEvent("[" + TAG
					+ "] screen on start to check xmpp status");
			final ServerPingManager pingManager = ServerPingManager.peekInstance();
			if (pingManager != null) {
				// The ping runs on its own thread, so onReceive returns without waiting for it to
				// finish.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						pingManager.runPingTask();
					}
				}).start();
				
			} else {
				PadXmppUtils.logPadEvent("[" + TAG
						+ "] HcPingManager instance is null");
			}
		}
	}

}
