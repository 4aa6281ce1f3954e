package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * The "to" box of a new message: recipients are typed or picked from the suggestions and
 * separated by commas. Every finished entry is drawn as a chip (the invalid background for an
 * entry that is not a valid address); the text itself stays the plain list of entries.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

	private final Tokenizer tokenizer = new CommaTokenizer();
	private Drawable chipBackground;
	private Drawable chipBackgroundInvalid;
	private float chipHeight;
	private float chipPadding;
	private float chipTextSize;

	public RecipientsEditor(Context context) {
		this(context, null);
	}

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(tokenizer);
	}

	/**
	 * Chips here are drawn from the background, invalid background, height, padding and text
	 * size; the pressed state, delete icon, avatar, "more" and alternates layouts and the copy
	 * dialog of a full chips editor are not used.
	 */
	public void setChipResources(Drawable background, Drawable backgroundPressed,
			Drawable backgroundInvalid, Drawable delete, Bitmap avatar, int moreLayout,
			int alternateLayout, float height, float padding, float textSize, int copyLayout) {
		this.chipBackground = background;
		this.chipBackgroundInvalid = backgroundInvalid;
		this.chipHeight = height;
		this.chipPadding = padding;
		this.chipTextSize = textSize;
	}

	public RecipientList getRecipientList() {
		return RecipientList.from(getText().toString(), getContext());
	}

	/**
	 * Shows the numbers of the list as finished entries. A null list leaves the box as it is.
	 */
	public void setRecipientList(RecipientList list) {
		if (list == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (String number : list.getNumbers()) {
			builder.append(tokenizer.terminateToken(number));
		}
		setText(builder);
		drawChips();
	}

	/**
	 * Finishes the entry still being typed, so it counts as a recipient.
	 */
	public void commitPendingChips() {
		Editable text = getText();
		int end = text.length();
		int start = tokenizer.findTokenStart(text, end);
		String pending = text.subSequence(start, end).toString().trim();
		if (pending.length() > 0) {
			text.replace(start, end, tokenizer.terminateToken(pending));
			drawChips();
		}
	}

	public void addRecipient(String address, Context context) {
		commitPendingChips();
		getText().append(tokenizer.terminateToken(address));
		drawChips();
	}

	@Override
	protected void replaceText(CharSequence text) {
		super.replaceText(text);
		drawChips();
	}

	/**
	 * Puts a chip over every finished entry that has none yet.
	 */
	private void drawChips() {
		if (chipBackground == null) {
			return;
		}
		Editable text = getText();
		int start = 0;
		int separator;
		while ((separator = text.toString().indexOf(',', start)) >= 0) {
			int end = separator + 1;
			String entry = text.subSequence(start, separator).toString().trim();
			if (entry.length() > 0 && text.getSpans(start, end, ImageSpan.class).length == 0) {
				Drawable chip = createChip(entry, RecipientList.RecipientUtils.isValidAddress(entry)
						? chipBackground : chipBackgroundInvalid);
				text.setSpan(new ImageSpan(chip), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = end;
		}
	}

	private Drawable createChip(String entry, Drawable background) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(chipTextSize);
		int height = (int) chipHeight;
		int width = (int) (paint.measureText(entry) + chipPadding * 2);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		background.setBounds(0, 0, width, height);
		background.draw(canvas);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = (height - paint.descent() - paint.ascent()) / 2;
		canvas.drawText(entry, chipPadding, baseline, paint);
		BitmapDrawable chip = new BitmapDrawable(getResources(), bitmap);
		chip.setBounds(0, 0, width, height);
		return chip;
	}
}
