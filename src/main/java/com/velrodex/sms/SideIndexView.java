/*
 * Draws a vertical index bar with one letter per row and turns touches into positions in the
 * 27-character ALPHABET for a listener. setMode picks the rows: the full alphabet, or
 * SHORT_ALPHABET, whose 20 rows alternate letters with dots. itemHeight is the row height shared
 * by drawing and touch handling; it is recomputed whenever the height or the mode changes. In
 * short mode a touch between two marks is spread over the letters in between, and the reported
 * label comes from ALPHABET in both modes.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrodex.app.hcsmspad.R;

public class SideIndexView extends View {
	public static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String SHORT_ALPHABET = "#A.D.G.I.L.O.R.T.W.Z";
	/**
	 * Rows being drawn; setMode switches this between the two strings.
	 */
	public String currentLetters = ALPHABET;

	private Context mContext;
	private Paint paint;

	private final int spacing = 3;
	private float itemHeight;
	/**
	 * The 800 x 80 px defaults stay in force unless the parent gives an EXACTLY spec.
	 */
	private int mHeight = 800;
	private int mWidth = 80;
	private int mIndex;
	private NinePatchDrawable backgroundDrawable;
	private NinePatchDrawable sectionBackground;
	private OnLetterSelectedListener listener;
	private boolean pressed;
	/**
	 * Values above 0 select short mode; the default -1 means full mode.
	 */
	private int mMode = -1;

	public SideIndexView(Context context) {
		super(context);
		mContext = context;
		initPaint();
	}

	public SideIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initPaint();
	}

	private final void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		setPadding(spacing, spacing, spacing, spacing);
		// The bar background; the cast requires this drawable to be a nine-patch.
		sectionBackground = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.yv_section_dark);
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// AT_MOST and UNSPECIFIED both keep the previous value instead of the spec size.
		if (specMode == MeasureSpec.EXACTLY) {
			/*
			 * We were told how big to be
			 */
			mHeight = specSize;
		}
		return mHeight;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			/*
			 * We were told how big to be
			 */
			mWidth = specSize;
		}
		return mWidth;
	}

	/**
	 * Reads ALPHABET, not currentLetters, so short-mode indices map to real letters: 0 is '#', 1
	 * is 'A' and 26 is 'Z'. Negative indices throw AssertionError, and indices past 26 make
	 * substring throw.
	 */
	public String getLabel(int i_index) {
		if (i_index < 0)
			throw new AssertionError();
		int length = ALPHABET.length();
		String str = SideIndexView.ALPHABET.substring(i_index, i_index + 1);

		return str;
	}

	public int getRuleLength() {
		return currentLetters.length();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint localPaint = new Paint();
		localPaint.setAntiAlias(true);
		localPaint.setColor(mContext.getResources().getColor(
				R.color.toast_ruler));
		localPaint.setAlpha(136);

		final int letterWidth;

		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Integer maths: 800 * 5 / 6 = 666, then 666 / 27 = 24 px text in full mode, or 33 px over
		// 20 rows in short mode.
		paint.setTextSize(mHeight * 5 / 6 / getRuleLength());
		letterWidth = (int) paint.measureText("W");

		// Left edge of the touchable strip: the width minus both paddings minus three 'W' widths.
		// onTouchEvent computes the same value.
		int mSideIndexXPos = mWidth - getPaddingRight() - letterWidth * 3
				- getPaddingLeft();

		RectF mCurrentViewRect = new RectF();
		RectF mSideIndexRect = new RectF(mSideIndexXPos, 0, mWidth, mHeight);

		// When pressed, letters and background are drawn fully opaque; otherwise the letters use
		// alpha 200 and the background alpha 150.
		if (pressed) {
			paint.setAlpha(255);

			if (this.sectionBackground != null) {
				sectionBackground.setBounds(0, 0, getWidth(), getHeight());
				sectionBackground.setAlpha(255);
				sectionBackground.draw(canvas);
			}

		} else {
			paint.setAlpha(200);
			if (this.sectionBackground != null) {
				sectionBackground.setBounds(0, 0, getWidth(), getHeight());
				sectionBackground.setAlpha(150);
				sectionBackground.draw(canvas);
			}
		}

		int paddingLeft = getPaddingLeft();

		// ascent is negative, so (itemHeight - ascent) / 2 places the baseline so the text sits
		// centred in a row.
		float sectionItemY = (itemHeight - paint.ascent()) / 2;
		int ruleLength = getRuleLength();
		for (int i = 0, mSectionIndicesCount = ruleLength; i < mSectionIndicesCount; i++) {
			String m_strLetter = currentLetters.substring(i, i + 1);

			int mIndexItemWidth = (int) paint.measureText(currentLetters
					.substring(i, i + 1));

			// Each letter is centred across the full view width.
			float xPos = (mWidth - mIndexItemWidth) / 2.0f;

			// 将字母画在片上
			canvas.drawText(m_strLetter, xPos, spacing + (i * itemHeight)
					+ sectionItemY, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
		// itemHeight is recomputed here and in setMode. Example: (800 - 6) / 27 ≈ 29.4 px per row.
		itemHeight = (mHeight - (2.0f * spacing)) / (getRuleLength());
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:

			Logger2.logMessage("", "move move");
			
			pressed = true;
			if (event.getY() >= 0) {
				int letterWidth;

				// paint still holds the text size from the last onDraw, so the strip width here
				// follows it.
				letterWidth = (int) paint.measureText("W");

				int mSideIndexXPos = mWidth - getPaddingRight() - letterWidth
						* 3 - getPaddingLeft();
				// Example: width 80, padding 3 and a 20 px 'W' give 80 - 3 - 60 - 3 = 14, so
				// touches left of x 14 are refused. Refusing ACTION_DOWN means the rest of that
				// gesture is not delivered.
				if (event.getX() < mSideIndexXPos) {
					pressed = false;
					return false;
				}

				// 获取点击信息
				// 设置处于点击状态，重画界面
				float touchPos = event.getY();

				// Row under the finger. In full mode this is already the ALPHABET index; in short
				// mode row 0, '#', stays 0.
				int index = (int) (touchPos / (itemHeight));
				int m_alphabet_length = ALPHABET.length();

				// In short mode, odd rows are letters and even rows are dots, and a dot row snaps
				// back to the letter before it. The touch offset within two rows is then spread
				// over the letters up to the next mark. Example: index = 3 with base 'D' and next 'G'
				// gives a step of 2 * itemHeight / 3. Half a row in gives offset 0, so the result
				// is 3.
				if (mMode > 0 && index > 0) {
					// Rows 19 and beyond map to the last ALPHABET index, 26. Below this, index stays
					// at most 17, so charAt(index + 2) is in range.
					if (index >= SHORT_ALPHABET.length() - 1) {
						index = m_alphabet_length - 1;
					} else {
						if (index > 0 && ((index % 2) == 0)
								&& index < SHORT_ALPHABET.length()) {
							index = index - 1;
						}
						char ch_base = SHORT_ALPHABET.charAt(index);
						char ch_next = SHORT_ALPHABET.charAt(index + 2);

						float letterStep = 2 * itemHeight / (ch_next - ch_base);

						float rowOffset = touchPos - (index * itemHeight);

						// Example: index 1 gives base 'A' and next 'D', so the step is 2 *
						// itemHeight / 3. A touch 1.9 rows down is 0.9 rows into the pair, and 0.9
						// / 0.667 rounds down to 1, so the result is 1 + 1 = 2, which is 'B'.
						index = ((ch_base - 'A' + 1) + (int) (rowOffset / letterStep));
					}

				}

				// Touches below the last row give an index past 26 and are dropped, but the event
				// is still consumed.
				if (index < m_alphabet_length) {
					mIndex = index;
					index = mIndex;
					String strCh = getLabel(mIndex);
					int touchY = (int) event.getY();

					Logger2.logMessage("", "i7=" + index + ",Str=" + strCh+",i9="+touchY);
					if (listener != null) {
						listener.onLetterSelected(index, strCh, touchY);
					}
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE: {
			// Release, cancel and outside only clear the pressed look; no letter is reported.
			pressed = false;
		}
		}

		// Every path that gets here redraws for the pressed state and consumes the event.
		invalidate();
		return true;
	}

	public void setListener(OnLetterSelectedListener listener) {
		this.listener = listener;
	}

	// 获取夹栏当前状态
	public boolean getIsPressed() {
		return pressed;
	}

	public void setMode(int i_mode) {
		this.mMode = i_mode;

		if (i_mode > 0)
			this.currentLetters = SHORT_ALPHABET;
		else
			this.currentLetters = ALPHABET;

		// The row count changes with the mode, so itemHeight is recomputed: (800 - 6) / 20 = 39.7
		// px in short mode.
		itemHeight = (mHeight - (2.0f * spacing)) / (getRuleLength());
		invalidate();
	}

	public interface OnLetterSelectedListener {
		public void onLetterSelected(int index, String letter, int py);
	}
}
