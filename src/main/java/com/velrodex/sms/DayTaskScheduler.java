/*
 * Sets up a repeating wall-clock alarm that starts ConfigUpdateService right away and then once a
 * day.
 */
package com.velrodex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DayTaskScheduler {

	public static final int REQUEST_CODE = 12321321;
	public static final long HALF_DAY_INTERVAL = 12 * 60 * 60 * 1000;
	public static final long DAY_INTERVAL = 24 * 60 * 60 * 1000;

	public static void start24HoursTask(Context context) {
		Log.d("", "start 24HoursTask");
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setClass(context, ConfigUpdateService.class);
		// Because REQUEST_CODE is fixed and FLAG_CANCEL_CURRENT is used, any PendingIntent left by
		// an earlier call is cancelled before the new one is built.
		PendingIntent sender = PendingIntent.getService(context, REQUEST_CODE,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// RTC alarms do not wake the device; the first fires now, then every 86,400,000 ms.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				DAY_INTERVAL, sender);
	}

}
