/*
 * Abstract receiver whose static helpers classify intents by their "linkstatus" string extra; a
 * missing extra makes both return false.
 */
package com.velrodex.sms;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.text.TextUtils;

public abstract class LinkStatusReceiver extends BroadcastReceiver {

	
	public static boolean isKickIntent(Intent intent) {
		String s = intent.getStringExtra("linkstatus");
		return TextUtils.equals("kick", s);
	}

	public static boolean isOfflineIntent(Intent intent) {
		String s = intent.getStringExtra("linkstatus");
		return TextUtils.equals("offline", s);
	}
}
