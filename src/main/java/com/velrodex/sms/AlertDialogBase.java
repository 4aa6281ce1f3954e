package com.velrodex.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * Dialog whose content, buttons and key handling are delegated to an AlertController built from
 * the factory that subclasses supply through createAlertFactory.
 */
public abstract class AlertDialogBase extends BaseDialog implements
		DialogInterface {
	private AlertController alertController;

	/**
	 * Runs from the constructor before subclass field initializers, so implementations must not
	 * depend on their own instance fields.
	 */
	public abstract AlertFactory createAlertFactory();

	protected AlertDialogBase(Context context) {
		super(context);
		// The controller needs getWindow(), which exists only after the Dialog constructor has
		// run, so it is built right after super(...).
		initController(context, 0);
	}

	private void initController(Context context, int theme) {
		setAlertController(new AlertController(context, this, getWindow(),
				createAlertFactory()));
	}

	protected AlertDialogBase(Context context, int theme) {
		super(context, theme);
		initController(context, 0);
	}

	protected AlertDialogBase(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initController(context, 0);
	}

	public Button getButton(int whichButton) {
		return getAlertController().getButton(whichButton);
	}

	public ListView getListView() {
		return getAlertController().getListView();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Both the window title and the controller's title view are set, so the two stay in sync.
		super.setTitle(title);
		getAlertController().setTitle(title);
	}

	public void setCustomTitle(View customTitleView) {
		getAlertController().setCustomTitle(customTitleView);
	}

	public void setMessage(CharSequence message) {
		getAlertController().setMessage(message);
	}

	public void setView(View view) {
		getAlertController().setView(view);
	}

	public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
			int viewSpacingRight, int viewSpacingBottom) {
		getAlertController().setView(view, viewSpacingLeft, viewSpacingTop,
				viewSpacingRight, viewSpacingBottom);
	}

	/**
	 * Set a button to be displayed, together with the {@link Message} for it.
	 * 
	 * @param text
	 *            The text to display for the button.
	 */
	public void setButton(int whichButton, CharSequence text, Message msg) {
		// A button takes either a Message or a listener, so the other argument is passed as null.
		getAlertController().setButton(whichButton, text, null, msg);
	}

	/**
	 * Set a button to be displayed, together with the listener for it.
	 * 
	 * @param text
	 *            The text to display for the button.
	 * @param listener
	 *            The {@link android.content.DialogInterface.OnClickListener}
	 *            for the button.
	 */

	public void setButton(int whichButton, CharSequence text,
			OnClickListener listener) {
		getAlertController().setButton(whichButton, text, listener, null);
	}

	/**
	 * Set the positive button of the dialog with a {@link Message}.
	 * 
	 * @param text
	 *            The text to display for the positive button.
	 * @param msg
	 *            The {@link Message} for the positive button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton(CharSequence text, Message msg) {
		// BUTTON1, BUTTON2 and BUTTON3 are the older names for the positive, negative and neutral
		// button constants.
		setButton(DialogInterface.BUTTON1, text, msg);
	}

	/**
	 * Set the second button of the dialog with a {@link Message}.
	 * 
	 * @param text
	 *            The text to display for the second button.
	 * @param msg
	 *            The {@link Message} for the second button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton2(CharSequence text, Message msg) {
		setButton(DialogInterface.BUTTON2, text, msg);
	}

	/**
	 * Set the third button of the dialog with a {@link Message}.
	 * 
	 * @param text
	 *            The text to display for the third button.
	 * @param msg
	 *            The {@link Message} for the third button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton3(CharSequence text, Message msg) {
		setButton(DialogInterface.BUTTON3, text, msg);
	}

	/**
	 * Set the positive button of the dialog with a listener.
	 * 
	 * @param text
	 *            The text to display for the button.
	 * @param listener
	 *            The {@link android.content.DialogInterface.OnClickListener}
	 *            for the button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton(CharSequence text,
			final OnClickListener listener) {
		setButton(DialogInterface.BUTTON1, text, listener);
	}

	/**
	 * Set the second button of the dialog with a listener.
	 * 
	 * @param text
	 *            The text to display for the button.
	 * @param listener
	 *            The {@link android.content.DialogInterface.OnClickListener}
	 *            for the button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton2(CharSequence text,
			final OnClickListener listener) {
		setButton(DialogInterface.BUTTON2, text, listener);
	}

	/**
	 * Set the third button of the dialog with a listener.
	 * 
	 * @param text
	 *            The text to display for the button.
	 * @param listener
	 *            The {@link android.content.DialogInterface.OnClickListener}
	 *            for the button.
	 * @deprecated
	 */
	@Deprecated
	public void setButton3(CharSequence text,
			final OnClickListener listener) {
		setButton(DialogInterface.BUTTON3, text, listener);
	}

	public void setIcon(int resId) {
		getAlertController().setIcon(resId);
	}

	public void setIcon(Drawable drawable) {
		getAlertController().setIcon(drawable);
	}

	public void setInverseBackgroundForced(boolean forceInverseBackground) {
		getAlertController().setInverseBackgroundForced(forceInverseBackground);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is installed after super.onCreate, because BaseDialog must request
		// FEATURE_NO_TITLE before any content is added.
		getAlertController().installContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller gets the key first. Only keys it does not consume reach the default
		// Dialog handling.
		if (getAlertController().onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (getAlertController().onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * This returns null until initController has run in the constructor.
	 */
	public AlertController getAlertController() {
		return alertController;
	}

	public void setAlertController(AlertController alertController) {
		this.alertController = alertController;
	}

}
