/*
 * Dialog and builder that apply DefaultDialogTheme to list dialogs. The builder overrides the base
 * multi-choice, single-choice and cursor setters. Each override first calls the base setter
 * through super, so the base keeps its items and listener without recursing into these overrides.
 * It then replaces the list adapter with one whose rows take text color, text size and checkbox or
 * radio drawable from createAlertFactory. setIconItems adds a list of rows with an icon and text.
 * Each createAlertFactory call builds a new DefaultDialogTheme, so styling is looked up again for
 * every row.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class ThemedAlertDialog extends AlertDialogBase {
    public ThemedAlertDialog(Context context) {
        super(context);
    }

    public ThemedAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ThemedAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    @Override
    public AlertFactory createAlertFactory() {
        return new DefaultDialogTheme();
    }

    /**
     * Left empty, so this dialog adds no content of its own in this step.
     */
    @Override
    protected void setupContent() {

    }

    public static class ThemedAlertBuilder extends AlertDialogBuilderBase {
        /**
         * Kept so the adapters can inflate rows and read resources; it is the context given to the
         * constructor.
         */
        private Context mContext;

        public ThemedAlertBuilder(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public AlertFactory createAlertFactory() {
            return new DefaultDialogTheme();
        }

        @Override
        public AlertDialogBase createDialog(Context context) {
            return new ThemedAlertDialog(context);
        }

        public ThemedAlertBuilder setMultiChoiceItemsRes(int id, boolean[] booleans, DialogInterface.OnMultiChoiceClickListener listener) {
            // Resolves the string array resource and passes it on; booleans is indexed the same
            // way as that array.
            return setMultiChoiceItems2(mContext.getResources().getStringArray(id), booleans, listener);
        }

        @Override
        public AlertDialogBuilderBase setMultiChoiceItemsId(int id, boolean[] booleans, DialogInterface.OnMultiChoiceClickListener listener) {

            return setMultiChoiceItemsRes(id, booleans, listener);

        }

        public ThemedAlertBuilder setMultiChoiceCursor2(Cursor cursor, String checkMarkColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener) {
            // c is a new list view inflated here with no parent, and it takes the checked state of
            // each row as the row is bound.
            final AlertController.DialogListView c = (AlertController.DialogListView) LayoutInflater.from(mContext).inflate(R.layout.select_dialog, null);

            // Calling super keeps the base builder's cursor setup and listener; calling this
            // class's override instead would loop back here.
            AlertDialogBuilderBase builderBase = super.setMultiChoiceCursor(cursor, checkMarkColumn, labelColumn, listener);

            CursorAdapter adapter = new CursorAdapter(mContext, cursor, false) {

                private final int mLabelIndex;
                private final int mIsCheckedIndex;
                {
                    final Cursor cursor = getCursor();
                    mLabelIndex = cursor.getColumnIndexOrThrow(labelColumn);
                    mIsCheckedIndex = cursor.getColumnIndexOrThrow(checkMarkColumn);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    final CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
                    text.setCheckMarkDrawable(createAlertFactory().getCheckboxDrawable());
                    text.setText(cursor.getString(mLabelIndex));
                    // A row counts as checked only when the check column holds exactly 1; 0, 2 or
                    // any other value leaves it unchecked.
                    c.setItemChecked(cursor.getPosition(), cursor.getInt(mIsCheckedIndex) == 1);
                }
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    // Rows are inflated from pad_select_dialog_multichoice and styled once here.
                    // bindView then sets only the text, check mark and checked state, so recycled
                    // views keep the colors set when they were created.
                    View view = LayoutInflater.from(context).inflate(
                            R.layout.pad_select_dialog_multichoice, parent, false);
                    if (view instanceof TextView) {
                        ColorStateList textColor = createAlertFactory().getTextColorStateList() ;
                        float textSize = createAlertFactory().getTextSize();
                        TextView tv = (TextView) view;
                        tv.setTextColor(textColor);
                        // The factory's size is applied as raw pixels, so it is not scaled again
                        // by screen density or font scale.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    return view;

                }
            };
            // The listener is given only to the base setter above; this call passes null and just
            // swaps in the themed adapter.
            builderBase.setAdapter(adapter, null);
            // The cast succeeds only if the base setter returns this builder instance.
            return (ThemedAlertBuilder) builderBase;
        }

        @Override
        public AlertDialogBuilderBase setMultiChoiceCursor(Cursor cursor, String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
            // Routes the base API to the themed version, so callers of either name get the themed
            // cursor list.
            return setMultiChoiceCursor2(cursor, isCheckedColumn, labelColumn, onMultiChoiceClickListener);
        }

        public ThemedAlertBuilder setMultiChoiceItems2(CharSequence[] items, final boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            final AlertController.DialogListView c = (AlertController.DialogListView) LayoutInflater.from(mContext).inflate(R.layout.select_dialog, null);

            AlertDialogBuilderBase superRet = super.setMultiChoiceItems(items, checkedItems, listener);
            // Rows come from pad_select_dialog_multichoice, with each label placed in
            // android.R.id.text1.
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, R.layout.pad_select_dialog_multichoice, android.R.id.text1, items) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ColorStateList textColor = createAlertFactory().getTextColorStateList();
                        float textSize = createAlertFactory().getTextSize();
                        TextView tv = (TextView) view;
                        tv.setTextColor(textColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    // This cast needs the row root to be a CheckedTextView; the instanceof check
                    // above covers only the TextView styling.
                    CheckedTextView ctv = ((CheckedTextView) view);
                    ctv.setCheckMarkDrawable(createAlertFactory().getCheckboxDrawable());
                    // A null checkedItems means nothing starts checked. Otherwise it must be at
                    // least as long as items, since position indexes it directly. Rows are only
                    // ever set checked here, never unchecked.
                    if (checkedItems != null && checkedItems[position]) {
                        c.setItemChecked(position, true);
                    }
                    return view;
                }


            };

            superRet.setAdapter(adapter, null);
            return (ThemedAlertBuilder) superRet;
        }

        @Override
        public AlertDialogBuilderBase setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceItems2(items, checkedItems, listener);
        }
        public ThemedAlertBuilder setSingleChoiceItems2(final CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            final AlertController.DialogListView c = (AlertController.DialogListView) LayoutInflater.from(mContext).inflate(R.layout.select_dialog, null);
            // Single-choice rows use select_dialog_singlechoice and are restyled each time getView
            // runs.
            ListAdapter adapter = new ArrayAdapter<CharSequence>(mContext, R.layout.select_dialog_singlechoice, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ColorStateList textColor = createAlertFactory().getTextColorStateList();
                        float textSize = createAlertFactory().getTextSize();
                        TextView tv = (TextView) view;
                        tv.setTextColor(textColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }

                    // A CheckedTextView also passes the TextView branch above, so it is styled
                    // twice. This branch adds the radio drawable on the left and marks the row at
                    // checkedItem. With checkedItem -1 no position matches, so no row is checked.
                    if (view instanceof CheckedTextView) {
                        ColorStateList textColor = createAlertFactory().getTextColorStateList();
                        float textSize = createAlertFactory().getTextSize();
                        CheckedTextView tv = (CheckedTextView) view;
                        tv.setTextColor(textColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        tv.setCompoundDrawablesWithIntrinsicBounds(createAlertFactory().getRadioButtonDrawable(), null, null, null);
                        if (checkedItem == position) {
                            c.setItemChecked(position, true);
                        }
                    }
                    return view;
                }
            };
            // Unlike the multi-choice path, the listener is also passed to setAdapter, so clicks
            // on the themed adapter reach it.
            AlertDialogBuilderBase builderBase = super.setSingleChoiceItems(items, checkedItem, listener).setAdapter(adapter, listener);
          return(ThemedAlertBuilder) builderBase;
        }

        public ThemedAlertBuilder setSingleChoiceCursor2(Cursor cursor, final int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {
            final AlertController.DialogListView c = (AlertController.DialogListView) LayoutInflater.from(mContext).inflate(R.layout.select_dialog, null);
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.pad_select_dialog_singlechoice, cursor, new String[]{labelColumn}, new int[]{android.R.id.text1}) {
                private final int mLabelIndex;
                private final int mIsCheckedIndex;

                {
                    final Cursor cursor = getCursor();
                    mLabelIndex = cursor.getColumnIndexOrThrow(labelColumn);
                    // Here the checked marker is a row position, not a column. bindView checks the
                    // row whose cursor position equals checkedItem; for example, checkedItem 2
                    // marks the third row.
                    mIsCheckedIndex = checkedItem;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    final CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
                    // The radio drawable is set on every bind, so a recycled row always shows it
                    // on the left.
                    text.setCompoundDrawablesWithIntrinsicBounds(createAlertFactory().getRadioButtonDrawable(), null, null, null);
                    text.setText(cursor.getString(mLabelIndex));
                    c.setItemChecked(cursor.getPosition(), cursor.getPosition() == mIsCheckedIndex);
                }

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    View view = LayoutInflater.from(ThemedAlertBuilder.this.mContext).inflate(
                            R.layout.pad_select_dialog_singlechoice, parent, false);
                    if (view instanceof TextView) {
                        ColorStateList textColor = createAlertFactory().getTextColorStateList();
                        float textSize = createAlertFactory().getTextSize();
                        TextView tv = (TextView) view;
                        tv.setTextColor(textColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    return view;
                }
            };
            // Same pattern as the single-choice items: the base cursor setter runs first, then the
            // themed adapter and the listener replace its list.
            AlertDialogBuilderBase builderBase = super.setSingleChoiceCursor(cursor, checkedItem, labelColumn, listener).setAdapter(adapter, listener);
            return (ThemedAlertBuilder) builderBase;
        }

        @Override
        public AlertDialogBuilderBase setSingleChoiceCursor(Cursor cursor, int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {
            return setSingleChoiceCursor2(cursor, checkedItem, labelColumn, listener);
        }

        @Override
        public AlertDialogBuilderBase setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems2(items, checkedItem, listener);
        }

        /**
         * Builds a plain adapter over items with one icon per row. icons must have at least
         * items.length entries, because getView indexes it by position.
         */
        public ThemedAlertBuilder setIconItems(final CharSequence[] items, final int[] icons, DialogInterface.OnClickListener listener) {
            BaseAdapter adapter =
                    new BaseAdapter() {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // A new TextView is created on every call and convertView is ignored,
                            // so rows are never recycled.
                            TextView tv = new TextView(mContext);
                            ColorStateList textColor = createAlertFactory().getTextColorStateList();
                            float textSize = createAlertFactory().getTextSize();
                            tv.setTextColor(textColor);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            tv.setCompoundDrawablesWithIntrinsicBounds(AppHelper.getDrawableById(icons[position]), null, null, null);
                            // Padding values come from dimension resources and are truncated to
                            // whole pixels by the int cast.
                            tv.setCompoundDrawablePadding((int) mContext.getResources().getDimension(R.dimen.dialog_edit_drawableleft));
                            tv.setPadding((int) mContext.getResources().getDimension(R.dimen.alert_dialog_padding_material), 0, 0, 0);
                            tv.setText(items[position]);
                            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            TypedValue minItemHeight = new TypedValue();
                            // The theme's listPreferredItemHeight is resolved and converted with
                            // the display metrics into a minimum height, so short labels still get
                            // a standard row height.
                            mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, minItemHeight, true);
                            // The cast to Activity on the next line requires the builder to have
                            // been created with an Activity context; any other context throws
                            // ClassCastException there.
                            DisplayMetrics dm = new DisplayMetrics();
                            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                            tv.setMinHeight((int) minItemHeight.getDimension(dm));
                            return tv;
                        }

                        @Override
                        public Object getItem(int position) {
                            return items[position];
                        }

                        @Override
                        public int getCount() {
                            return items.length;
                        }

                        @Override
                        public long getItemId(int position) {
                            // Positions double as ids, so a row's id equals its index.
                            return position;
                        }
                    };
            // Unlike the choice setters, no base list setter runs first; only this adapter and
            // listener are handed to the builder.
            setAdapter(adapter, listener);
            return this;
        }
    }
}
