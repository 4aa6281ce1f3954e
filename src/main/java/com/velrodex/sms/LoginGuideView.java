/*
 * Builds a login guide screen from four flipper pages, each with a title, a description and a
 * scaled image, plus a row of indicator dots and buttons that open HomeActivity in login or
 * register mode. The constructor builds everything, selects the first dot and calls onStart, which
 * schedules mRunnable on mHandler. The runnable flips to the next page, moves currentPage with
 * wrap-around, updates the dots and reposts itself every autoScrollDelay milliseconds.
 * setAutoScroll steps forward at once or back one page, onStop cancels the pending step, and
 * release ends the cycle for good.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class LoginGuideView extends LinearLayout {
	private Context mContext;
	private LinearLayout indexLayout;
	private TextView guideText;
	private Button loginButton;
	private Button registerButton;
	private List<GuideItem> guideItems;
	/**
	 * Zero-based index of the page shown; every page change updates it along with the flipper so
	 * the matching dot can be selected.
	 */
	private int currentPage = 0;
	private ArrayList<View> pageViews;
	ViewFlipper flipper;
	private TextView titleView;
	private ImageView imageView;
	private int pageOffset = 0;
	private int pendingPage = -1;
	private int pageCount = -1;
	private Handler mHandler;
	/**
	 * Milliseconds between automatic page flips.
	 */
	private int autoScrollDelay = 4000;
	/**
	 * Each page load overwrites this, so after construction it refers to the last page's bitmap.
	 */
	private Bitmap currentBitmap;

	public LoginGuideView(Context context) {
		super(context);
		mContext = context;
		Logger2.logMessage("test", "login guide init" +this);
		this.inflate(context, R.layout.login_guide_view, this);

		indexLayout = (LinearLayout) this
				.findViewById(R.id.loginguide_lin_index);
		guideText = (TextView) this.findViewById(R.id.loginguide_txt_guide);
		loginButton = (Button) this.findViewById(R.id.loginguide_btn_login);
		registerButton = (Button) this
				.findViewById(R.id.loginguide_btn_register);
		flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		pageViews = new ArrayList<View>();
		// Set before initGuideItems because that method sizes its list from it, and the loops
		// below read guideItems by index up to pageCount - 1, so the list must hold at least four
		// items.
		pageCount=4;

		initGuideItems();

		for (int index = 0; index < pageCount; ++index) {
			int tempscreenheight = AppHelper.getScreenHeight(context);
			int tempscreenwidth = AppHelper.getScreenWidth(context);
			ImageView childView = new ImageView(context);
			// The image is 68% of screen width by 34% of screen height; on a 1080 by 1920 screen
			// that is 734 by 652 pixels.
			currentBitmap = loadBitmap(guideItems.get(index).imageRes);
			childView.setBackgroundDrawable(new BitmapDrawable(currentBitmap));
			childView.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (tempscreenwidth * 0.68),
					(int) (tempscreenheight * 0.34)));

			LinearLayout parentView = new LinearLayout(context);
			parentView.setGravity(Gravity.CENTER_HORIZONTAL);
			parentView.setOrientation(LinearLayout.VERTICAL);
			parentView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			float density = AppHelper.getDensity();

			TextView title = new TextView(context);
			title.setText(context.getString(guideItems.get(index).titleRes));
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextColor(context.getResources().getColor(R.color.login_guide_title));
			title.setTextSize(24f);
		
			TextView content = new TextView(context);
			content.setText(context.getString(guideItems.get(index).contentRes));
			content.setGravity(Gravity.CENTER_HORIZONTAL);
			// The padding is given in dp and scaled by display density, so at density 2.0 it is 38
			// px above and 70 px below.
			content.setPadding(0,(int)(19f*density), 0, (int)(35f*density));
			content.setTextColor(context.getResources().getColor(R.color.login_guide_content));
			content.setTextSize(18f);
			parentView.addView(title);
			parentView.addView(content);
			parentView.addView(childView);

			flipper.addView(parentView);
		}

		// Adds one dot per page, each wrapped in its own LinearLayout, so the dot for page p is
		// the first child of indexLayout's child p, the lookup the page loops use; tags run from 1
		// to pageCount.
		for (int index = 1; index <= pageCount; index++) {
			LinearLayout temp = new LinearLayout(context);
			temp.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp1.setMargins((int) (10 * AppHelper.getDensity()), 0,
					(int) (10 * AppHelper.getDensity()), 0);
			temp.setLayoutParams(llp1);
			indexLayout.addView(temp);

			int circle = (int) (10 * AppHelper.getDensity());
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new LinearLayout.LayoutParams(circle, circle));
			temp.addView(iv);
			iv.setTag(index);
			iv.setImageDrawable(AppHelper
					.getDrawableById(R.string.dr_xml_login_guide_circle_bg));
			iv.setOnClickListener(mClickListener);
		}
		loginButton.setText(R.string.login);
		registerButton.setText(R.string.register);
		// Both buttons start HomeActivity with a "mode" extra, 0 here for login and 1 below for
		// register, then finish the hosting Activity.
		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), HomeActivity.class);

				intent.putExtra("mode", 0);
				getContext().startActivity(intent);
				if (getContext() != null && getContext() instanceof Activity)
					((Activity) getContext()).finish();

			}
		});
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), HomeActivity.class);
				intent.putExtra("mode", 1);
				getContext().startActivity(intent);
				if (getContext() != null && getContext() instanceof Activity)
					((Activity) getContext()).finish();
			}
		});

		int sh = AppHelper.getScreenHeight(getContext());
		int sw = AppHelper.getScreenWidth(getContext());

		ViewGroup.LayoutParams tempparam = this
				.findViewById(R.id.space_view1).getLayoutParams();
		// The spacers are 7% and 10% of screen height, and both buttons get 37% of screen width.
		tempparam.height = (int) (sh * 0.07);
		tempparam = this.findViewById(R.id.space_view2)
				.getLayoutParams();
		tempparam.height = (int) (sh * 0.10);
		int buttonWidth = (int) (sw * 0.37);
		registerButton.setWidth(buttonWidth);
		loginButton.setWidth(buttonWidth);

		mHandler = new Handler();
		applyButtonStyles();
		// Shows page 0 and highlights its dot so the view starts in step with currentPage, which
		// begins at 0.
		flipper.setDisplayedChild(0);
		((LinearLayout) indexLayout.getChildAt(0)).getChildAt(0).setSelected(
				true);
		// Starts the auto-scroll cycle; mHandler must already exist when this runs.
		onStart();
	}

	private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {

		}
	};

	/**
	 * true cancels the pending flip and posts mRunnable with no delay, so the next page appears at
	 * once and the cycle continues from there. false cancels the pending flip and steps back one
	 * page with right-push animations. It then restores the left-push animations that mRunnable
	 * relies on and resumes the cycle after one full delay.
	 */
	public void setAutoScroll(boolean dir) {
		if (dir) {
			onStop();
			mHandler.post(mRunnable);
		} else {
			onStop();
			// Wraps from the first page to the last: with pageCount 4, currentPage 0 becomes -1
			// and then 3, matching showPrevious, which also wraps.
			currentPage--;
			if (currentPage < 0) {
				currentPage = pageCount - 1;
			}
			flipper.setInAnimation(mContext, R.anim.push_right_in);
			flipper.setOutAnimation(mContext, R.anim.push_right_out);

			flipper.showPrevious();
			for (int index = 0; index < pageCount; index++) {
				LinearLayout temp = (LinearLayout) indexLayout
						.getChildAt(index);
				if (index != currentPage) {
					temp.getChildAt(0).setSelected(false);
				} else {
					temp.getChildAt(0).setSelected(true);
				}
			}
			flipper.setInAnimation(mContext, R.anim.push_left_in);
			flipper.setOutAnimation(mContext, R.anim.push_left_out);
			mHandler.postDelayed(mRunnable, autoScrollDelay);

		}
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: on the last of four pages, currentPage goes from 3 to 4, exceeds pageCount
			// - 1 and resets to 0, just as showNext wraps the flipper back to its first child.
			flipper.showNext();
			currentPage++;
			if (currentPage > pageCount - 1) {
				currentPage = 0;
			}
			for (int index = 0; index < pageCount; index++) {
				LinearLayout temp = (LinearLayout) indexLayout
						.getChildAt(index);
				if (index != currentPage) {
					temp.getChildAt(0).setSelected(false);
				} else {
					temp.getChildAt(0).setSelected(true);
				}
			}

			// Reposts itself, so the cycle runs until onStop removes the callback.
			mHandler.postDelayed(mRunnable, autoScrollDelay);
		}
	};

	/**
	 * Decodes a raw image resource as if it were 240 dpi and scales it to the display density; on
	 * a 160 dpi display a 480 pixel wide image becomes 320 pixels wide. Returns null if opening or
	 * decoding throws, and the finally block closes the stream in every case.
	 */
	private Bitmap loadBitmap(int resId) {
		InputStream is = null;
		try {

			is = getContext().getResources().openRawResource(resId);
			Rect r = new Rect();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDensity = 240;
			opt.inTargetDensity=HcSmsPadApp.getContext().getResources().getDisplayMetrics().densityDpi;
			opt.inScaled= true;
			return BitmapFactory.decodeStream(is, r, opt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The order of the items here sets the flipper page order; each item pairs a raw image with a
	 * title string and a content string.
	 */
	private void initGuideItems() {
		guideItems = new ArrayList<GuideItem>(pageCount);
		guideItems.add(createGuideItem(R.raw.guid_introduction_one,
				R.string.guid_title_one, R.string.guid_content_one));
		guideItems.add(createGuideItem(R.raw.guid_introduction_two,
				R.string.guid_title_two, R.string.guid_content_two));
		guideItems.add(createGuideItem(R.raw.guid_introduction_three,
				R.string.guid_title_three, R.string.guid_content_three));
		guideItems.add(createGuideItem(R.raw.guid_introduction_five,
				R.string.guid_title_four, R.string.guid_content_four));
	}

	private GuideItem createGuideItem(int imageRes, int titleRes, int contentRes) {
		GuideItem item = new GuideItem();
		item.imageRes = imageRes;
		item.titleRes = titleRes;
		item.contentRes = contentRes;
		return item;
	}

	class GuideItem {
		int imageRes;
		int titleRes;
		int contentRes;
	}

	public void applyButtonStyles() {
		loginButton.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_btn_introduction_land_normal));
		loginButton.setTextColor(AppHelper.getColorById(R.string.col_activity_btn2_text_color));
		registerButton.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_btn_introduction_registration_normal));
		registerButton.setTextColor(AppHelper.getColorById(R.string.col_activity_btn2_text_color));
	}
	public void onStop(){
		mHandler.removeCallbacks(mRunnable);
	}
	public void onStart() {
		// Cancels first so that repeated calls leave only one flip pending.
		onStop();
		mHandler.postDelayed(mRunnable, autoScrollDelay);
	}
	/**
	 * Nulls mHandler and mRunnable, so onStart, onStop or setAutoScroll called afterwards would
	 * throw NullPointerException; only the bitmap held in currentBitmap is recycled here.
	 */
	public void release(){
		onStop();
		mHandler=null;
		mRunnable=null;
		if (currentBitmap!=null&&!currentBitmap.isRecycled()) {
			currentBitmap.recycle();
			currentBitmap=null;
		}
	}
}
