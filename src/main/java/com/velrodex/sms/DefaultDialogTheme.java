/*
 * Supplies the default dialog look as an AlertFactory. Each getter fetches a color, drawable or
 * dimension through AppHelper, or a preference through AppPreferences, at the moment it is called.
 * Nothing is cached here, so every call repeats the lookup. ThemedAlertDialog and its builder
 * create one of these from createAlertFactory and read it each time a row or view is styled.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.velrodex.app.hcsmspad.R;

public class DefaultDialogTheme  implements AlertFactory{
	@Override
	public int getTitleColor() {
		return AppHelper.getColorFromStringRes(R.string.col_dialog_color_title);

	}

	@Override
	public Drawable getRadioButtonDrawable() {
		return AppHelper.getDrawableByName("radiobutton");
	}

	@Override
	public Drawable getCheckboxDrawable() {
		return AppHelper.getDrawableById(R.string.dr_xml_dialog_checkbox);
	}

	@Override
	public Drawable getButtonDrawable() {
		return AppHelper.getDrawableById(R.string.dr_xml_btn_dialog);
	}

	@Override
	public Drawable getDividerDrawable() {
		return AppHelper.getDrawableById(R.string.dr_dialog_line);
	}

	@Override
	public float getTitleSize() {
		return AppHelper.getDimenByName("dialog_size_title");
	}

	@Override
	public int getTextColor() {
		return AppHelper.getColorFromStringRes(R.string.col_dialog_color_text);
	}

	@Override
	public float getTextSize() {
		return AppHelper.getDimenByName("dialog_size_text");
	}

	@Override
	public float getButtonTextSize() {
		return AppHelper.getDimenByName("dialog_size_btn");
	}

	@Override
	public Drawable getPositiveButtonDrawable() {
		// Uses the same drawable resource as getButtonDrawable, so positive and ordinary buttons
		// share one background.
		return AppHelper.getDrawableById(R.string.dr_xml_btn_dialog);
	}

	@Override
	public Drawable getCloseIconDrawable() {
		return AppHelper.getDrawableById(R.string.dr_xml_ic_dialog_close);
	}

    @Override
	public int getStatusColor(Context context) {
        // Returns the close-dialog mode stored in preferences for the given context rather than a
        // color from resources.
        return AppPreferences.getCloseDialogMode(context);
	}

	@Override
	public Drawable getBackgroundDrawable() {
		return AppHelper.getDrawableById(R.string.dr_dialog_bg);

	}

	@Override
	public Drawable getTopBackgroundDrawable() {

		return AppHelper.getDrawableById(R.string.dr_top_dialog_bg);
	}

    @Override
    public ThemeExtras getExtraThemeObject() {
        // No extra theme object is supplied, so callers of this factory must accept null here.
        return null;
    }

    @Override
	public ColorStateList getTextColorStateList() {

		int normal = AppHelper.getColorFromStringRes(R.string.col_dialog_color_text);
		int colorChecked =  AppHelper.getColorFromStringRes(R.string.col_dialog_color_text_selected);
		// ColorStateList uses the first spec that matches the view's state, and the empty spec
		// matches any state, so the checked spec must come first. With the order swapped, a
		// checked row would show the normal color.
		return new ColorStateList(
				new int[][]{

						new int[]{android.R.attr.state_checked},
						new int[]{}

				},
				new int[]{
						colorChecked, normal
				}
		);

	}


	@Override
	public ColorStateList getSelectedTextColorStateList() {
		int colorChecked =  AppHelper.getColorFromStringRes(R.string.col_dialog_color_text_selected);
		// A single empty spec matches every state, so the selected color shows whether or not the
		// view is checked.
		return new ColorStateList(
				new int[][]{

						new int[]{}

				},
				new int[]{
						colorChecked
				}
		);

	}

	@Override
	public ColorStateList getPlainTextColorStateList() {

		int normal = AppHelper.getColorFromStringRes(R.string.col_dialog_color_text);
		return new ColorStateList(
				new int[][]{

						new int[]{}

				},
				new int[]{
						normal
				}
		);
	}
}
