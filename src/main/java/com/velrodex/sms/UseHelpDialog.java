/*
 * Shows a five-page help guide as a frameless dialog fragment, with one indicator dot per page and
 * swipe navigation. onCreateView inflates the layout and routes touches on its root view to
 * onTouch. onActivityCreated then sizes the dialog window, builds the dots and pages in initPages
 * and highlights the current dot. Horizontal swipes move the flipper one page at a time without
 * wrapping, keeping currentIndex and the dots in step, and the start button on the last page and
 * the close icon both dismiss the dialog through onClick.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;

public class UseHelpDialog extends TopBarFragment implements View.OnClickListener,
		View.OnTouchListener {

	private LinearLayout circleLine;
	private ViewFlipper flipper;
	private ImageView closeIcon;

	/**
	 * Must equal the number of pages initPages adds to the flipper, because it bounds both the dot
	 * loops and currentIndex.
	 */
	private final int pageCount = 5;
	/**
	 * Touch-down position; onTouch subtracts it on ACTION_UP to measure the swipe.
	 */
	private float downY = 0;
	private float downX = 0;
	private int currentIndex = 0;

	public UseHelpDialog() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.use_help_dialog, container, false);
		circleLine = (LinearLayout) v.findViewById(R.id.circle_line);
		flipper = (ViewFlipper) v.findViewById(R.id.flipper);
		closeIcon = (ImageView) v.findViewById(R.id.close_icon);
		v.setOnTouchListener(this);
		return v;
	};

	/**
	 * Ignores the theme argument and always applies STYLE_NO_FRAME with R.style.dialogFragment.
	 */
	public void setStyle(int theme) {
		super.setStyle(STYLE_NO_FRAME, R.style.dialogFragment);
	};

	@Override
	public void setupTopBar() {
		super.setupTopBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Needs the views found in onCreateView and the dialog's window, so it runs here, after
		// both exist.
		adjustWindowSize();
		initPages();
		updateIndicator();
	}

	private void adjustWindowSize() {
		WindowManager.LayoutParams params = this.getDialog().getWindow()
				.getAttributes();
		WindowManager manage = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		int width = manage.getDefaultDisplay().getWidth();
		int height = manage.getDefaultDisplay().getHeight();
		// Landscape gets 60% of width and 90% of height, and portrait the reverse: a 1280 by 800
		// screen yields a 768 by 720 window, and an 800 by 1280 screen yields 720 by 768.
		if (width > height) {
			params.width = (int) (width * 0.6);
			params.height = (int) (height * 0.9);
		} else {
			params.width = (int) (width * 0.9);
			params.height = (int) (height * 0.6);
		}
		params.gravity = Gravity.CENTER;
		this.getDialog().getWindow().setAttributes(params);
	}

	private void initPages() {
		// The dot for page i is the first child of circleLine's child i, the lookup
		// updateIndicator relies on; tags run from 0 to pageCount - 1.
		for (int index = 0; index < pageCount; index++) {
			LinearLayout temp = new LinearLayout(getActivity());
			temp.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp1.setMargins((int) (4 * AppHelper.getDensity()), 0,
					(int) (4 * AppHelper.getDensity()), 0);
			temp.setLayoutParams(llp1);
			circleLine.addView(temp);

			int cir = (int) (10 * AppHelper.getDensity());
			ImageView iv = new ImageView(getActivity());
			iv.setLayoutParams(new LinearLayout.LayoutParams(cir, cir));
			temp.addView(iv);
			iv.setTag(index);
			iv.setImageDrawable(getDrawable(R.string.dr_xml_ic_introduction_1_circle));
		}

		// Pages are added in order one to five, so flipper child i matches dot i and currentIndex
		// i.
		LayoutInflater inflater = LayoutInflater.from(this.getActivity());
		View v1 = inflater.inflate(R.layout.use_help_guide_one, null);
		TextView prompt = (TextView) v1.findViewById(R.id.prompt);
		prompt.setText(getString(R.string.p1_prompt));
		v1.findViewById(R.id.img1).setBackgroundDrawable(
				getDrawable(R.string.dr_p1_01));
		v1.findViewById(R.id.img2).setBackgroundDrawable(
				getDrawable(R.string.dr_p1_02));
		v1.findViewById(R.id.img3).setBackgroundDrawable(
				getDrawable(R.string.dr_p1_03));
		flipper.addView(v1);

		View v2 = inflater.inflate(R.layout.use_help_guide_two, null);
		prompt = (TextView) v2.findViewById(R.id.prompt);
		prompt.setText(getString(R.string.p2_prompt));
		v2.findViewById(R.id.img1).setBackgroundDrawable(
				getDrawable(R.string.dr_p2_01));
		v2.findViewById(R.id.img2).setBackgroundDrawable(
				getDrawable(R.string.dr_p2_02));
		flipper.addView(v2);

		View v3 = inflater.inflate(R.layout.use_help_guide_three, null);
		prompt = (TextView) v3.findViewById(R.id.prompt);
		prompt.setText(getString(R.string.p3_prompt));
		v3.findViewById(R.id.img1).setBackgroundDrawable(
				getDrawable(R.string.dr_p3_01));
		v3.findViewById(R.id.img2).setBackgroundDrawable(
				getDrawable(R.string.dr_p3_02));
		flipper.addView(v3);

		View v4 = inflater.inflate(R.layout.use_help_guide_four, null);
		prompt = (TextView) v4.findViewById(R.id.prompt);
		prompt.setText(getString(R.string.p4_prompt));
		v4.findViewById(R.id.img1).setBackgroundDrawable(
				getDrawable(R.string.dr_p4_01));
		v4.findViewById(R.id.img2).setBackgroundDrawable(
				getDrawable(R.string.dr_p4_02));
		flipper.addView(v4);

		View v5 = inflater.inflate(R.layout.use_help_guide_five, null);
		prompt = (TextView) v5.findViewById(R.id.prompt);
		prompt.setText(getString(R.string.p5_prompt));
		v5.findViewById(R.id.img1).setBackgroundDrawable(
				getDrawable(R.string.dr_p5));
		Button bt = (Button) v5.findViewById(R.id.begin_btn);
		bt.setText(getString(R.string.start));
		AppHelper.setBackgroundKeepPadding(bt, getDrawable(R.string.dr_btn_introduction_start_normal));
		bt.setOnClickListener(this);
		flipper.addView(v5);
		// The start button and this icon share onClick, which dismisses the dialog.
		closeIcon.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the window size so the orientation-dependent ratios follow a rotation.
		adjustWindowSize();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		this.getDialog().dismiss();
	}

	/**
	 * Returns true for every event, so the view keeps receiving the gesture after ACTION_DOWN and
	 * ACTION_UP arrives here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float upX = event.getX() - downX;
			float upY = event.getY() - downY;
			// Only horizontal movement of more than 80 px counts, and a rightward swipe goes back.
			// Example: down at x 300 and up at x 200 gives -100, so the next page shows unless the
			// last page is already showing.
			if (upX > 80) {
				// The bounds checks stop at the first and last pages instead of letting the
				// flipper wrap around.
				if (currentIndex > 0) {
					flipper.setInAnimation(getActivity(), R.anim.push_right_in);
					flipper.setOutAnimation(getActivity(),
							R.anim.push_right_out);
					flipper.showPrevious();
					currentIndex--;
					updateIndicator();
				}

			} else if (upX < 0.0f) {
				if (Math.abs(upX) > 80) {
					if (currentIndex < pageCount - 1) {
						flipper.setInAnimation(getActivity(), R.anim.push_left_in);
						flipper.setOutAnimation(getActivity(),
								R.anim.push_left_out);
						flipper.showNext();
						currentIndex++;
						updateIndicator();
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Marks only the dot at currentIndex as selected and clears every other dot.
	 */
	private void updateIndicator() {
		for (int index = 0; index < pageCount; index++) {
			LinearLayout temp = (LinearLayout) circleLine.getChildAt(index);
			if (index != currentIndex) {
				temp.getChildAt(0).setSelected(false);
			} else {
				temp.getChildAt(0).setSelected(true);
			}
		}
	}

}
