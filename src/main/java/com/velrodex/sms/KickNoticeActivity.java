/*
 * Blank activity that shows a kicked-offline dialog when its launching intent passes
 * LinkStatusReceiver.isKickIntent, and otherwise finishes at once. The kick dialog shows the
 * current time; its positive button resets the connection and restarts HomeActivity in a fresh
 * task, while cancelling just closes the activity. The offline dialog only dismisses and finishes
 * on either path.
 */
package com.velrodex.sms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrodex.app.hcsmspad.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KickNoticeActivity extends BaseThemedActivity {

	private static final String TAG = "com.velrodex.sms.hh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty view keeps the screen blank behind the dialog.
		setContentView(new View(this));
		if (LinkStatusReceiver.isKickIntent(getIntent())) {
			showKickDialog();
		} else {
			finish();
		}
	}

	private void showOfflineDialog() {
		ThemedAlertDialog mDialog = (ThemedAlertDialog) new ThemedAlertDialog.ThemedAlertBuilder(
				this)
				.setTitle(getString(R.string.connect_offline_msg_title))
				.setMessage(getString(R.string.connect_broken_link))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				}).create();
		mDialog.show();
	}

	private void showKickDialog() {
		Date kickTime = new Date();
		// 24-hour hour and minute in the device's default time zone, for example 21:05, inserted
		// into the kick message.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String min = format.format(kickTime);
		ThemedAlertDialog mDialog = (ThemedAlertDialog) new ThemedAlertDialog.ThemedAlertBuilder(
				this)
				.setTitle(getString(R.string.connect_offline_msg_title))
				.setMessage(getString(R.string.connect_kick_msg, min))
				.setPositiveButton(getString(R.string.login_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The connection preferences are reset before HomeActivity is
								// launched.
								AppPreferences.resetConnection();
								Intent intent = new Intent(
										KickNoticeActivity.this,
										HomeActivity.class);
								// NEW_TASK with CLEAR_TASK discards the existing task, so
								// HomeActivity becomes the only activity in it.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				}).create();
		mDialog.show();
	}
}
