/*
 * Builds a modal progress dialog in code: a spinner beside a message line, padded 16dp, with the
 * title bar removed and outside touches ignored.
 */
package com.velrodex.sms;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal progress dialog: a spinner and a message. Back cancels it (setOnCancelListener).
 */
public class LoadingDialog extends Dialog {
	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		// Window features have to be requested before setContentView, so this stays first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// dp to pixels, e.g. a density of 2.0 gives 32 px on every side.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
		// A touch outside leaves it open; only back (or code) cancels it.
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
