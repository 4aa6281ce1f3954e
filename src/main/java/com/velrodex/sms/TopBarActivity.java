/*
 * Activity base that styles and drives a top bar found by view id. The bar has a title, a one-line
 * summary, a back frame and two image actions shown through the topbar_vs_button container.
 * Styling fetches skinned drawables and colors by name through BaseActivity's helpers.
 * setupContent reapplies them with the window background, so a configuration change restyles the
 * bar. Most lookups allow a layout without the bar. showVsButton, setImageAction and
 * setImageWithState require their views to be present.
 */
package com.velrodex.sms;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class TopBarActivity extends BaseActivity {

 
	public void setTitleText(CharSequence title) {
		TextView textView = (TextView) findViewById(R.id.topbar_title);

		if (textView != null) {
		 
			textView.setTextColor(getColorByName("activity_title_text_color"));
			// A null or empty title falls back to getTitle, so passing null shows the activity's
			// own title.
			if (TextUtils.isEmpty(title)) {
				textView.setText(getTitle());
			} else {
				textView.setText(title);
			}

		}
	}

	public void setTitleRes(int resId) {
		setTitleText(getResources().getString(resId));
	}
	
	public void setTitleWidthLimited(boolean flag) {
		TextView textView = (TextView) findViewById(R.id.topbar_title);
		if (textView != null) {
			if(flag) {
				// Caps scale with AppHelper.getDensity(): with a value of 2.0 they are 500 px when
				// limited and 1000 px otherwise.
				final int maxWidth = (int)(250.0f* AppHelper.getDensity());
				textView.setMaxWidth(maxWidth);
			}else {
				textView.setMaxWidth((int)(500.0f* AppHelper.getDensity()));
			}
		}
	}

	public void setSummary(int resId) {
		setSummaryText(getResources().getString(resId));
	}

	public void setSummaryText(String sumText) {
		TextView textView = (TextView) findViewById(R.id.topbar_summary);
		if (textView != null) {
			// An empty text hides the view with GONE so it takes no space. Other text makes it
			// visible again before it is set.
			textView.setLines(1);

			if (TextUtils.isEmpty(sumText)) {
				if (textView.getVisibility() == View.VISIBLE) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (textView.getVisibility() == View.GONE) {
					textView.setVisibility(View.VISIBLE);
				}
				textView.setText(sumText);
			}
		}
	}

	@Override
	protected void setupContent() {
		if (findViewById(R.id.topbar_frame) != null) {
			findViewById(R.id.topbar_frame).setBackgroundDrawable(
					getDrawable("top_bar_bg"));
		}
		if (findViewById(R.id.topbar_back_icon) != null) {
			((ImageView) findViewById(R.id.topbar_back_icon))
					.setImageDrawable(getDrawable("ic_top_settings"));
		}
		ImageView backView = (ImageView) findViewById(R.id.topbar_back);
		if (backView != null) {
			backView.setImageDrawable(getDrawable("ic_return"));
		}
		final View backframe = findViewById(R.id.topbar_back_frame);

		if (backframe != null) {
			backframe
					.setBackgroundDrawable(getDrawable("ic_selected_bg"));
			// The frame, not the arrow image, takes the clicks and routes them to onBackClicked,
			// which subclasses can override instead of finishing.
			backframe.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackClicked();

				}
			});

		}

		// This override replaces BaseActivity.setupContent, so the window background has to be
		// reapplied here.
		applyWindowBackground();
	}

	/**
	 * Same styling as setupContent, except that bMain chooses between top_bar_bg and
	 * top_bar_land_bg. The window background is left unchanged.
	 */
	protected void updateTopBar(boolean bMain) {
		if (findViewById(R.id.topbar_frame) != null) {
			if (bMain) {
				findViewById(R.id.topbar_frame).setBackgroundDrawable(
						getDrawable("top_bar_bg"));
			} else {
				findViewById(R.id.topbar_frame).setBackgroundDrawable(
						getDrawable("top_bar_land_bg"));

			}
		}
		if (findViewById(R.id.topbar_back_icon) != null) {
			((ImageView) findViewById(R.id.topbar_back_icon))
					.setImageDrawable(getDrawable("ic_top_settings"));
		}
		ImageView backView = (ImageView) findViewById(R.id.topbar_back);
		if (backView != null) {
			backView.setImageDrawable(getDrawable("ic_return"));
		}
		final View backframe = findViewById(R.id.topbar_back_frame);

		if (backframe != null) {
			backframe
					.setBackgroundDrawable(getDrawable("ic_selected_bg"));
			backframe.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackClicked();

				}
			});

		}
	}

	protected void onBackClicked() {
		finish();
	}

	protected void showVsButton() {
		// Requires the layout to contain topbar_vs_button, since the result is used without a null
		// check.
		findViewById(R.id.topbar_vs_button).setVisibility(View.VISIBLE);
	}
	protected void setLeftImage(String imgName,final OnClickListener listener) {
		setImageAction(R.id.topbar_image1,imgName,listener);
	}

	protected void setRightImage(String imgName,final OnClickListener listener) {
		setImageAction(R.id.topbar_image2,imgName,listener);
	}

	protected void setImageAction(int imgId,String imgName,final OnClickListener listener) {
		final View vsBtn=	findViewById(R.id.topbar_vs_button);
 
		if(vsBtn!=null){
			vsBtn.setVisibility(View.VISIBLE);
		}
		ImageView retImage=(ImageView)findViewById(imgId);
		retImage.setVisibility(View.VISIBLE);
		retImage.setImageDrawable(
				getDrawable(imgName));
		retImage.setBackgroundDrawable(getDrawable("ic_selected_bg"));
		retImage.setOnClickListener(listener);
	}
	protected void setLeftImageVisible(String imgName,boolean visible) {
		setImageWithState(R.id.topbar_image1,imgName,visible);
	}

	protected void setRightImageVisible(String imgName,boolean visible) {
		setImageWithState(R.id.topbar_image2,imgName,visible);
	}

	protected void setImageWithState(int imgId,String imgName,boolean visible) {
		final View vsBtn=	findViewById(R.id.topbar_vs_button);
 
		if(vsBtn!=null){
			vsBtn.setVisibility(View.VISIBLE);
		}
		ImageView retImage=(ImageView)findViewById(imgId);
		// INVISIBLE keeps the image's space in the bar. No listener is set here, so one bound
		// earlier by setImageAction stays in place.
		retImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		retImage.setImageDrawable(
				getDrawable(imgName));
		retImage.setBackgroundDrawable(getDrawable("ic_selected_bg"));
	}
	
	protected void setLeftImageVisibility(int state) {
		setImageVisibility(R.id.topbar_image1,state);
	}

	protected void setRightImageVisibility(int state) {
		setImageVisibility(R.id.topbar_image2,state);
	}
	protected void setImageVisibility(int resId,int state) {
		// Allows a missing view and leaves the container's visibility unchanged; state takes
		// View's visibility constants.
		ImageView imageView=(ImageView)findViewById(resId);
		if(imageView!=null)
		imageView.setVisibility(state);
	}
}
