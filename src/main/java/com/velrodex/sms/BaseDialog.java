/*
 * Dialog base with no title feature and a decor view stripped of background and padding.
 * Cancel-on-outside-touch is tested against the hit rectangle of the view with id dialog_frame
 * rather than the window. setupContent is a hook that runs once, on the first onStart, for
 * subclasses to fill in their views.
 */
package com.velrodex.sms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.velrodex.app.hcsmspad.R;

public class BaseDialog extends Dialog {
	private boolean hasStarted = false;
	protected Context mContext = null;
	protected boolean cancelOnTouchOutside = false;

	protected BaseDialog(Context context) {
		super(context);
		mContext = context;

	}
	protected BaseDialog(Context context, int theme) {
		super(context,theme);
		mContext = context;

	}
	protected BaseDialog(final Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		this(context);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features must be set before any content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		if (window != null) {

			window.getDecorView().setBackgroundDrawable(null);
			window.getDecorView().setPadding(0, 0, 0, 0);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is tested, and the event still goes on to super even when this touch
		// has just cancelled the dialog.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && cancelOnTouchOutside) {
			View view = findViewById(R.id.dialog_frame);
			if (view != null) {
				Rect dialogBounds = new Rect();
				view.getHitRect(dialogBounds);
				if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
					// User touched outside dialog's bounds
					cancel();
				}
			}

		}

		return super.dispatchTouchEvent(ev);
	}
	@Override
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		cancelOnTouchOutside = canceledOnTouchOutside;
		super.setCanceledOnTouchOutside(canceledOnTouchOutside);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (!hasStarted) {
			setupContent();
			hasStarted = true;
		}

	}

	protected void setupContent() {

	}
	
}
