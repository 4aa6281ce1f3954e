package com.velrodex.sms;

import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An abstraction to help create alert dialogs conveniently. All operations are optional.
 */
public abstract class AlertDialogBuilderBase {

	/**
	 * Each call to create() calls this once, so every create() yields a new dialog.
	 */
	public abstract AlertDialogBase createDialog(Context context);
	/**
	 * Runs from this class's constructor before subclass field initializers, so it must not rely
	 * on subclass instance fields.
	 */
	public abstract  AlertFactory createAlertFactory(); 
	/**
	 * Holds every setting until create() applies it. Dialogs built from one builder share the same
	 * view, listener and cursor references.
	 */
	private final AlertController.AlertParams params;

	/**
	 * Creates a builder whose parameters use the factory from
	 * {@link #createAlertFactory()}.
	 * 
	 * @param context the parent context
	 */
	public AlertDialogBuilderBase(Context context) {
		params =new AlertController.AlertParams(context,createAlertFactory());
	}
	public AlertDialogBuilderBase setTitleId(int titleId) {
		// The text is resolved against the builder's context at call time, not when the dialog is
		// built.
		params.mTitle = params.mContext.getText(titleId);
		return this;
	}
	public AlertDialogBuilderBase setTitle(CharSequence title) {
		params.mTitle = title;
		return this;
	}
	public AlertDialogBuilderBase setCustomTitleView(View view) {
		params.mCustomTitleView = view;
		return this;
	}
	public AlertDialogBuilderBase setMessageId(int messageId) {
		params.mMessage = params.mContext.getText(messageId);
		return this;
	}
	public AlertDialogBuilderBase setMessage(CharSequence message) {
		params.mMessage = message;
		return this;
	}
	public AlertDialogBuilderBase setIconId(int iconId) {
		params.mIconId = iconId;
		return this;
	}
	public AlertDialogBuilderBase setIcon(Drawable icon) {
		params.mIcon = icon;
		return this;
	}
	public AlertDialogBuilderBase setPositiveButtonId(int textId, final OnClickListener listener) {
		params.mPositiveButtonText = params.mContext.getText(textId);
		params.mPositiveButtonListener = listener;
		return this;
	}

	public AlertDialogBuilderBase setPositiveButton(CharSequence text, final OnClickListener listener) {
		params.mPositiveButtonText = text;
		params.mPositiveButtonListener = listener;
		return this;
	}
	public AlertDialogBuilderBase setNegativeButtonId(int textId, final OnClickListener listener) {
		params.mNegativeButtonText = params.mContext.getText(textId);
		params.mNegativeButtonListener = listener;
		return this;
	}

	public AlertDialogBuilderBase setNegativeButton(CharSequence text,
			final OnClickListener listener) {
		params.mNegativeButtonText = text;
		params.mNegativeButtonListener = listener;
		return this;
	}
	public AlertDialogBuilderBase setNeutralButtonId(int textId,
			final OnClickListener listener) {
		params.mNeutralButtonText = params.mContext.getText(textId);
		params.mNeutralButtonListener = listener;
		return this;
	}

	public AlertDialogBuilderBase setNeutralButton(CharSequence text,
			final OnClickListener listener) {
		params.mNeutralButtonText = text;
		params.mNeutralButtonListener = listener;
		return this;
	}

	public AlertDialogBuilderBase setCancelable(boolean cancelable) {
		params.mCancelable = cancelable;
		return this;
	}
	public AlertDialogBuilderBase setOnCancelListener(OnCancelListener onCancelListener) {
		params.mOnCancelListener = onCancelListener;
		return this;
	}
	public AlertDialogBuilderBase setOnKeyListener(OnKeyListener onKeyListener) {
		params.mOnKeyListener = onKeyListener;
		return this;
	}
	public AlertDialogBuilderBase setItemsId(int itemsId, final OnClickListener listener) {
		// An unknown array ID makes getTextArray throw Resources.NotFoundException at this call.
		params.mItems = params.mContext.getResources().getTextArray(itemsId);
		params.mOnClickListener = listener;
		return this;
	}
	public AlertDialogBuilderBase setItems(CharSequence[] items, final OnClickListener listener) {
		// The item sources (items, adapter, cursor) share one click listener field. Setting one
		// source does not clear another set earlier, and the last listener set wins.
		params.mItems = items;
		params.mOnClickListener = listener;
		return this;
	}
	public AlertDialogBuilderBase setAdapter(final ListAdapter adapter, final OnClickListener listener) {
		params.mAdapter = adapter;
		params.mOnClickListener = listener;
		return this;
	}

	/**
	 * Set a cursor supplying the items to be displayed in the dialog, the
	 * column holding their labels and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setCursor(final Cursor cursor, final OnClickListener listener,
			String labelColumn) {
		// The cursor is stored as given and is read through labelColumn when the list is built.
		params.mCursor = cursor;
		params.mLabelColumn = labelColumn;
		params.mOnClickListener = listener;
		return this;
	}

	/**
	 * Set a multi-choice list of items from an array resource, e.g.
	 * R.array.foo, with their checked states and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setMultiChoiceItemsId(int itemsId,
			boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
		params.mItems = params.mContext.getResources().getTextArray(itemsId);
		params.mOnCheckboxClickListener = listener;
		params.mCheckedItems = checkedItems;
		params.mIsMultiChoice = true;
		return this;
	}

	/**
	 * Set a multi-choice list of items with their checked states and the
	 * listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setMultiChoiceItems(CharSequence[] items,
			boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
		params.mItems = items;
		params.mOnCheckboxClickListener = listener;
		params.mCheckedItems = checkedItems;
		params.mIsMultiChoice = true;
		return this;
	}

	/**
	 * Set a multi-choice list of items from a cursor, with the columns holding
	 * their checked states and labels and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setMultiChoiceCursor(Cursor cursor, String isCheckedColumn,
			String labelColumn, final OnMultiChoiceClickListener listener) {
		params.mCursor = cursor;
		params.mOnCheckboxClickListener = listener;
		params.mIsCheckedColumn = isCheckedColumn;
		params.mLabelColumn = labelColumn;
		params.mIsMultiChoice = true;
		return this;
	}

	/**
	 * Set a single-choice list of items from an array resource, e.g.
	 * R.array.foo, with the checked item and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setSingleChoiceItemsId(int itemsId, int checkedItem,
			final OnClickListener listener) {
		params.mItems = params.mContext.getResources().getTextArray(itemsId);
		params.mOnClickListener = listener;
		params.mCheckedItem = checkedItem;
		params.mIsSingleChoice = true;
		return this;
	}

	/**
	 * Set a single-choice list of items from a cursor, with the checked item,
	 * the label column and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */

	public AlertDialogBuilderBase setSingleChoiceCursor(final Cursor cursor, int checkedItem,
			String labelColumn, final OnClickListener listener) {
		params.mCursor = cursor;
		params.mOnClickListener = listener;
		params.mCheckedItem = checkedItem;
		params.mLabelColumn = labelColumn;
		params.mIsSingleChoice = true;
		return this;
	}

	/**
	 * Set a single-choice list of items with the checked item and the listener
	 * for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setSingleChoiceItems(CharSequence[] items, int checkedItem,
			final OnClickListener listener) {
		params.mItems = items;
		params.mOnClickListener = listener;
		params.mCheckedItem = checkedItem;
		params.mIsSingleChoice = true;
		return this;
	}

	/**
	 * Set a single-choice list of items from an adapter, with the checked item
	 * and the listener for them.
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setSingleChoiceAdapter(final ListAdapter adapter, int checkedItem,
			final OnClickListener listener) {
		params.mAdapter = adapter;
		params.mOnClickListener = listener;
		params.mCheckedItem = checkedItem;
		params.mIsSingleChoice = true;
		return this;
	}
	public AlertDialogBuilderBase setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		params.mOnItemSelectedListener = listener;
		return this;
	}
	public AlertDialogBuilderBase setView(View view) {
		params.mView = view;
		// This marks spacing as unspecified. Values stored by an earlier setViewWithSpacing remain
		// in params.
		params.mViewSpacingSpecified = false;
		return this;
	}
	public AlertDialogBuilderBase setViewWithSpacing(View view, int viewSpacingLeft,
			int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		params.mView = view;
		params.mViewSpacingSpecified = true;
		params.mViewSpacingLeft = viewSpacingLeft;
		params.mViewSpacingTop = viewSpacingTop;
		params.mViewSpacingRight = viewSpacingRight;
		params.mViewSpacingBottom = viewSpacingBottom;
		return this;
	}

	/**
	 * Sets whether the Dialog uses the inverse background.
	 * 
	 * @param useInverseBackground whether to use the inverse background
	 * 
	 * @return This Builder object to allow for chaining of calls to set
	 *         methods
	 */
	public AlertDialogBuilderBase setForceInverseBackground(boolean useInverseBackground) {
		params.mForceInverseBackground = useInverseBackground;
		return this;
	}

	 

	public AlertDialogBuilderBase setRecycleOnMeasure(boolean enabled) {
		params.mRecycleOnMeasure = enabled;
		return this;
	}

	/**
	 * Creates a dialog with the arguments supplied to this builder.
	 * <p>
	 * Calling this method does not display the dialog; {@link #show()} both
	 * creates and displays it.
	 */
	public AlertDialogBase create() {
	
		final AlertDialogBase dialog = createDialog(params.mContext);
	 
		// Params go to the controller now. The controller builds its views later, in the dialog's
		// onCreate.
		params.apply(dialog.getAlertController());
		// These are always set, even to null, and they replace any cancel settings the
		// createDialog implementation made.
		dialog.setCancelable(params.mCancelable);
		dialog.setOnCancelListener(params.mOnCancelListener);
		// The key listener is set only when one was given, so a listener installed by createDialog
		// survives.
		if (params.mOnKeyListener != null) {
			dialog.setOnKeyListener(params.mOnKeyListener);
		}
		return dialog;
	}
	/**
	 * Creates a dialog with the arguments supplied to this builder and shows
	 * it.
	 */
	public AlertDialogBase show() {
		final AlertDialogBase dialog = create();
		try {
			// Any exception from show() is printed and swallowed. The dialog is still returned,
			// possibly without having been displayed.
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

}
