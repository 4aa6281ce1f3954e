/*
 * Every notification goes through the private notify step. The unread entry points differ only in
 * whether sound is asked for, and the notice entry point carries its title and text as extras for
 * MainActivity. Each id is used both as the notification id and as the PendingIntent request code,
 * so posting again replaces the earlier notification and its intent instead of adding another.
 */
package com.velrodex.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velrodex.app.hcsmspad.R;

/**
 * Status bar notifications. 1001: unread messages, opens MainActivity on the messages; 1003: a
 * notice, MainActivity shows its key_msg_title / key_msg in a dialog. Unread messages are shown
 * only with the per-user "open_notice_" setting, and sound when "voice_prompt_" is set.
 */
public class NotificationHelper {
	public static final int NOTIFY_NEW_MESSAGE = 1001;
	public static final int NOTIFY_NOTICE = 1003;

	public static void notifyNewMessage(Context ctx) {
		// Only the sound is decided here. Whether anything shows is decided later, so a user with
		// sound off still gets the silent notification.
		showUnreadNotification(ctx, AppHelper.isPreferenceEnabled(ctx,
				"voice_prompt_" + AppPreferences.getUsername(ctx)));
	}

	/**
	 * Updates the unread count of notification 1001 without sound.
	 */
	public static void refreshNotification(Context ctx) {
		showUnreadNotification(ctx, false);
	}

	public static void showNotification(Context ctx, String message, String title) {
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra("key_notify_id", NOTIFY_NOTICE);
		intent.putExtra("key_msg_title", title);
		intent.putExtra("key_msg", message);
		notify(ctx, NOTIFY_NOTICE, title, message, intent, false);
	}

	private static void showUnreadNotification(Context ctx, boolean sound) {
		if (!AppHelper.isPreferenceEnabled(ctx, "open_notice_" + AppPreferences.getUsername(ctx)))
			return;
		// The count is read each time a notification is posted, so every call rewrites 1001 with
		// the current total; for example, 3 unread formats notify_new_message with 3.
		int count = Message2.getUnreadCount(ctx);
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra("key_notify_id", NOTIFY_NEW_MESSAGE);
		notify(ctx, NOTIFY_NEW_MESSAGE, ctx.getString(R.string.app_name),
				ctx.getString(R.string.notify_new_message, count), intent, sound);
	}

	private static void notify(Context ctx, int id, String title, String text, Intent intent, boolean sound) {
		// NEW_TASK lets a non-activity context start MainActivity, and SINGLE_TOP hands the intent
		// to a MainActivity already on top rather than stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With the same request code, FLAG_UPDATE_CURRENT swaps in the new extras, so a second
		// notice opens with its own title and message rather than the first one's.
		PendingIntent pi = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		builder.setSmallIcon(R.drawable.logo_anywhere).setWhen(System.currentTimeMillis())
				.setContentTitle(title).setContentText(text).setContentIntent(pi).setAutoCancel(true);
		if (sound)
			builder.setDefaults(Notification.DEFAULT_SOUND);
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
}
